/*
 * Base for function references that reorders its arguments into FunctionReferenceImpl's order:
 * arity, receiver, owner, name, signature, flags.
 */
package unnamed;

import kotlin.jvm.internal.FunctionReferenceImpl;

public abstract class ContinuationBase extends FunctionReferenceImpl {
    public ContinuationBase(final int arity, final int flags, final Class owner, final Object receiver, final String name, final String signature) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
