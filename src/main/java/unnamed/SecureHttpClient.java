/*
 * Sends HTTPS requests against settings.baseUri and tracks each live connection in open, so
 * shutdown can disconnect it from another thread. exchange runs ownerCheck before connecting and
 * again after the reader returns. In between it registers the connection under the object lock,
 * writes the body, lets reader consume the response, then disconnects and unregisters.
 * readResponse turns a connection into an HttpResponse with lower-cased headers and a body of at
 * most MAX_BODY_BYTES.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class SecureHttpClient {
    public static final int MAX_BODY_BYTES = 262144;
    public final SecureTransportConfig settings;
    public final SSLSocketFactory socketFactory;
    public final Runnable ownerCheck;
    public final LinkedHashSet<HttpURLConnection> open = new LinkedHashSet<>();
    public boolean shutdown;

    public SecureHttpClient(SecureTransportConfig settings, SSLSocketFactory socketFactory, Runnable ownerCheck, int defaultsMask) {
        this.settings = settings;
        this.socketFactory = socketFactory;
        this.ownerCheck = ownerCheck;
    }

    /**
     * Sends one request to the config's host over the pinned transport and hands the connection to
     * reader. Redirects, caches and proxies are not used.
     */
    public Object exchange(String method, String path, String contentType, byte[] body, Map headers, boolean signed, String accept, ClientFunction reader) throws IOException {
        // A check that throws stops the call before any connection is opened.
        this.ownerCheck.run();
        // The cast requires the resolved URL to be https, and Proxy.NO_PROXY bypasses any system
        // proxy.
        HttpsURLConnection connection = (HttpsURLConnection) this.settings.baseUri.resolve(path).toURL().openConnection(Proxy.NO_PROXY);
        // The flag is tested and the connection added under the same lock shutdown takes, so each
        // connection is either refused here or caught in shutdown's snapshot.
        synchronized (this) {
            if (this.shutdown) {
                throw new IOException("HTTP client is shut down");
            }
            this.open.add(connection);
        }
        try {
            connection.setSSLSocketFactory(this.socketFactory);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", accept);
            // Caller headers are set after Accept, so a caller's Accept overrides the argument;
            // when a body is sent, the Content-Type below overrides a caller's Content-Type.
            for (Object entry : headers.entrySet()) {
                connection.setRequestProperty((String) ((Map.Entry) entry).getKey(), (String) ((Map.Entry) entry).getValue());
            }
            if (body != null) {
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                // Sends Content-Length up front and streams without buffering, so exactly
                // body.length bytes must be written.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            Object response = reader.apply(connection);
            // Checked again after reading, so a result that arrives once the check fails is
            // dropped.
            this.ownerCheck.run();
            return response;
        } finally {
            // Runs on success and on any error after registration, closing the connection and
            // dropping its entry in open.
            connection.disconnect();
            synchronized (this) {
                this.open.remove(connection);
            }
        }
    }

    public HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        int statusCode = connection.getResponseCode();
        LinkedHashMap<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped here.
            if (entry.getKey() != null) {
                // Names are lower-cased with Locale.ROOT, so "Content-Type" and "content-type"
                // merge into one list.
                headers.computeIfAbsent(entry.getKey().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        // Status 400 and above is read from the error stream, which can be null, leaving the body
        // empty.
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = new byte[0];
        if (in != null) {
            try (InputStream stream = in) {
                // Reads one byte past the cap: 262145 bytes means too large, while 262144 is
                // accepted.
                body = stream.readNBytes(MAX_BODY_BYTES + 1);
            }
        }
        if (body.length > MAX_BODY_BYTES) {
            throw new IOException("Response body is too large");
        }
        return new HttpResponse(statusCode, headers, body);
    }

    // Stops every request under way and refuses new ones.
    public void shutdown() {
        ArrayList<HttpURLConnection> connections;
        synchronized (this) {
            this.shutdown = true;
            // Copied under the lock and disconnected outside it, so exchanges that are finishing
            // can still take the lock to unregister.
            connections = new ArrayList<>(this.open);
        }
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
    }
}
