package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the licence server at api.example (the backend): a small HTTPS server on
 * 127.0.0.1:443 with its own self-signed certificate (licence-server.p12 beside this file) that
 * answers every request with a 403 refusal. The app's pins do not name its key, so the app refuses
 * it during the TLS handshake. stubs/hosts points api.example here (-Djdk.net.hosts.file).
 */
public final class LicenceServerStandIn implements AutoCloseable {
    public final ServerSocket socket;

    public LicenceServerStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/licence-server.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        socket = context.getServerSocketFactory().createServerSocket();
        // Another stand-in of the same kind may already listen; both refuse alike.
        socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
        socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443));
        Thread thread = new Thread(this::serve, "licence-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                InputStream in = client.getInputStream();
                int window = 0;
                for (int c; (c = in.read()) != -1 && (window = window << 8 | c) != 0x0D0A0D0A; ) {
                    // Reads the request head; the refusal does not depend on it.
                }
                byte[] body = ("{\"code\":\"SECURE_TRANSPORT_REJECTED\",\"requestId\":\"" + UUID.randomUUID() + "\",\"retryable\":false}").getBytes(StandardCharsets.US_ASCII);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (Exception refusedByClient) {
                // The app's pin check ends most connections during the handshake.
            }
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
