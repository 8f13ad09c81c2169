package unnamed;

// Runs the owner's cancellation check before and after each exchange.
public final class OwnerCallback implements Runnable {
    public final EnrollmentClient owner;

    public OwnerCallback(int kind, EnrollmentClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.checkNotCancelled();
    }
}
