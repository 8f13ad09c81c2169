/*
 * Creates one shared DispatcherImpl over DispatcherBase.INSTANCE when the class is initialised.
 */
package unnamed;

public abstract class DispatcherHolder {
    public static final DispatcherImpl dispatcher;

    static {
        dispatcher = new DispatcherImpl(DispatcherBase.INSTANCE, 0);
    }
}
