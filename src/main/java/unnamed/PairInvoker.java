/*
 * Function object that ignores its second argument, casts the first to Composer and passes it,
 * with the seven stored values, to CoreFunctions.render, then returns Unit.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PairInvoker implements Function2 {
   public final CircuitBreaker circuitBreaker;
   public final RetryPredicate shouldRetry;
   public final boolean retryCount;
   public final RetryDelay retryDelay;
   public final RequestBuilder requestBuilder;
   public final ResponseParser responseParser;
   public final ResponseMapper mapper;

   public PairInvoker(CircuitBreaker circuitBreaker, RetryPredicate shouldRetry, boolean retryCount, RetryDelay retryDelay, RequestBuilder requestBuilder, ResponseParser responseParser, ResponseMapper mapper, int flags) {
      this.circuitBreaker = circuitBreaker;
      this.shouldRetry = shouldRetry;
      this.retryCount = retryCount;
      this.retryDelay = retryDelay;
      this.requestBuilder = requestBuilder;
      this.responseParser = responseParser;
      this.mapper = mapper;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      Composer composer = (Composer) p1;
      // Render receives the stored values in constructor order, then the composer and the updated
      // flags.
      CoreFunctions.render(this.circuitBreaker, this.shouldRetry, this.retryCount, this.retryDelay, this.requestBuilder, this.responseParser, this.mapper, composer, SupportFunctions.updateChangedFlags(805306369));
      return Unit.INSTANCE;
   }
}
