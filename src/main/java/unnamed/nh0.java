package unnamed;

import kotlin.jvm.internal.Lambda;

public abstract class nh0 extends Lambda {
    public nh0(final int arity) {
        super(arity);
    }
}
