package unnamed;

// An open access session: the identity it runs under and its token. close() ends it.
public final class SessionHandle implements AutoCloseable {
    public final RenewalInfo identity;
    public final char[] accessToken;
    public final FirmwareServiceClient client;

    public SessionHandle(RenewalInfo identity, char[] accessToken, FirmwareServiceClient client) {
        this.identity = identity;
        this.accessToken = accessToken;
        this.client = client;
    }

    @Override
    public void close() {
        this.client.endAccessSession(this.accessToken);
    }
}
