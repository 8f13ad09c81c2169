package unnamed;

/** A registered service: its status and the callbacks told about start and later failure. */
public final class ServiceEntry {
    public final Object lock = new Object();
    public ServiceStatus status = ServiceStatus.STARTING;
    public final StatusCallback startCallback;
    public final StatusCallback failureCallback;

    public ServiceEntry(final StatusCallback startCallback, final StatusCallback failureCallback) {
        this.startCallback = startCallback;
        this.failureCallback = failureCallback;
    }
}
