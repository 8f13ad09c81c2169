/*
 * Holds a failure's cause and whether it was flagged as lost.
 */
package unnamed;

public final class ServiceFailure {
    public final Throwable cause;
    public final boolean lost;

    public ServiceFailure(final Throwable cause, final boolean lost) {
        this.cause = cause;
        this.lost = lost;
    }
}
