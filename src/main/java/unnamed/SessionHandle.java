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
        // ActionHandler case 14 ends the access session only if it is still this one.
        new ActionHandler(1, this.client, FirmwareServiceClient.class, "endAccessSession", "endAccessSession([C)V", 0, 14).invoke(this.accessToken);
    }
}
