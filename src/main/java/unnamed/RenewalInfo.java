/*
 * Serves three roles, each filled by one constructor: an identity with key, chain and response
 * key; a key pair acting as a Payload; or a connection with callback, executor and api. Fields a
 * constructor leaves unset stay null. Every field except payloadLimit can be reassigned later.
 */
package unnamed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class RenewalInfo implements Payload {
    public PrivateKey privateKey;
    public ArrayList<X509Certificate> chain;
    public Payload responseKey;
    public RSAPublicKey publicKey;
    public Connection connection;
    public Object callback;
    public Executor executor;
    public Object api;
    // The largest request payload sent under this identity
    public final int payloadLimit = 65536;

    // The active identity: its key, its issued chain and its response key
    public RenewalInfo(final PrivateKey privateKey, final ArrayList<X509Certificate> chain, final Payload responseKey) {
        this.privateKey = privateKey;
        this.chain = chain;
        this.responseKey = responseKey;
    }

    // A response key held in the keystore
    public RenewalInfo(final PrivateKey privateKey, final RSAPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * Leaves both keys unset, so privateKey() and publicKey() return null for objects built this
     * way.
     */
    public RenewalInfo(final Connection connection, final Object callback, final Executor executor, final Object api) {
        this.connection = connection;
        this.callback = callback;
        this.executor = executor;
        this.api = api;
    }

    /**
     * Only the key-pair constructor sets this key, and Payload.keyId hashes it, so keyId needs an
     * object built by that constructor.
     */
    @Override
    public RSAPublicKey publicKey() {
        return this.publicKey;
    }

    @Override
    public PrivateKey privateKey() {
        return this.privateKey;
    }
}
