/*
 * Uses attachment plus a started flag, set only by markStarted, to decide whether provided bounds
 * are reported. collect wraps the observer and block in a BoundsLambda and a CollectBlock and runs
 * them inside coroutineScope, while resolveRetainedValue maps provided bounds into the observer's
 * frame.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class ChannelCollector extends State implements BoundsCollector, PlacementListener {
   public UpstreamSource upstream;
   public boolean started;

   public static final Bounds resolveRetainedValue(ChannelCollector collector, NodeCoordinates observer, ValueProvider initialValue) {
      // Returns null until the node is attached and markStarted has run, or when the observer's
      // node is detached or the provider yields null.
      if (collector.attached && collector.started) {
         NodeCoordinates ownCoordinates = NodeUtils.requireCoordinates(collector);
         if (!observer.getNode().attached) {
            observer = null;
         }

         if (observer != null) {
            Bounds bounds = (Bounds) initialValue.provide();
            if (bounds != null) {
               // The translation uses the origin of the observer's bounds as computed from this
               // node's coordinates.
               return bounds.translate(ownCoordinates.boundsOf(observer, false).origin());
            }
         }
      }

      return null;
   }

   @Override
   public final Object collect(NodeCoordinates observer, ValueProvider block, Continuation completion) {
      BoundsLambda boundsLambda = new BoundsLambda(this, observer, block, 1);
      Object result = CoreFunctions.coroutineScope(new CollectBlock(this, observer, block, boundsLambda, null), completion);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   @Override
   public final void markStarted(LayoutInfo instance) {
      this.started = true;
   }

   @Override
   public final boolean supportsStagedValue() {
      return false;
   }
}
