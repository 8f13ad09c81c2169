package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class ExceptionChains {
    // The exception itself, then each cause the step reaches, until none is left
    public static List<Throwable> matchingCauses(final Throwable error, final CauseStep step) {
        final List<Throwable> chain = new ArrayList<>();
        for (Throwable item = error; item != null && !chain.contains(item); item = step.next(item)) {
            chain.add(item);
        }
        return chain;
    }

    public static Iterable<Object> iterate(final List<? extends Throwable> causes) {
        return new ArrayList<>(causes);
    }
}
