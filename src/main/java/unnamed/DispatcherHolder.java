package unnamed;

public abstract class DispatcherHolder {
    public static final DispatcherImpl dispatcher;

    static {
        final DispatcherBase base = DispatcherBase.INSTANCE;
        dispatcher = new DispatcherImpl(base, 0);
    }
}
