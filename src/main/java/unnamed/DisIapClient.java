package unnamed;

/** Reads DIS IAP candidates from the vehicle over the connection's GEN2 session. */
public final class DisIapClient {
    public final Encryption2Session channel;

    public DisIapClient(final Encryption2Session channel) {
        this.channel = channel;
    }
}
