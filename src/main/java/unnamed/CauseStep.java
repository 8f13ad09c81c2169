package unnamed;

// Steps from an exception to its cause
public final class CauseStep {
    public final int id;

    public CauseStep(final int id) {
        this.id = id;
    }

    public Throwable next(final Throwable error) {
        return error.getCause();
    }
}
