package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

// Reads a finished connection into an HttpResponse through the client's limits.
public final class ClientFunction {
    public final SecureHttpClient client;

    public ClientFunction(int kind, SecureHttpClient client) {
        this.client = client;
    }

    public Object apply(HttpURLConnection connection) throws IOException {
        return this.client.readResponse(connection);
    }
}
