package unnamed;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.Clock;
import java.util.Map;
import java.util.Set;

/**
 * A signed response is a compact JWS (PS256) whose header names the server key by kid and binds
 * the response to the request's path and nonce, the client key, and a time near the client's.
 */
public final class ResponseVerifier {
    public static final Set HEADER_FIELDS = SetFactory.setOf(new String[]{"alg", "kid", "v", "path", "nonce", "cnf", "iat"});
    public static final long MAX_SKEW_MS = 300000L;
    public final SecureTransportConfig settings;
    public final VerificationMode mode;
    public final Clock clock;

    public ResponseVerifier(SecureTransportConfig settings, VerificationMode mode, Clock clock) {
        this.settings = settings;
        this.mode = mode;
        this.clock = clock;
    }

    public byte[] verify(HttpResponse response, String path, String nonce, ClientKeyReference clientKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CharacterCodingException {
        String[] parts = new String(response.body, StandardCharsets.US_ASCII).split("\\.", -1);
        if (parts.length != 3) {
            throw new ProtocolViolationException("Signed response is malformed", null);
        }
        JsonObject header = JsonSupport.parseObject(4096, Base64Url.decode(parts[0], false));
        JsonFields.requireKeys(header, HEADER_FIELDS);
        PublicKey key = (PublicKey) ((Map) this.settings.signingKeys).get(JsonFields.requireString(header, "kid"));
        if (key == null || !JsonFields.requireString(header, "alg").equals("PS256")) {
            throw new ProtocolViolationException("Signed response key is not trusted", null);
        }
        Signature signature = Signature.getInstance("RSASSA-PSS");
        try {
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        } catch (InvalidAlgorithmParameterException e) {
            throw new SignatureException(e);
        }
        signature.initVerify(key);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64Url.decode(parts[2], false))) {
            throw new ProtocolViolationException("Signed response signature is invalid", null);
        }
        if (JsonFields.requireLong(header, "v") != this.mode.version || !JsonFields.requireString(header, "path").equals(path)
                || !JsonFields.requireString(header, "nonce").equals(nonce) || !JsonFields.requireString(header, "cnf").equals(clientKey.thumbprint)) {
            throw new ProtocolViolationException("Signed response is not bound to this request", null);
        }
        if (Math.abs(this.clock.millis() - JsonFields.requireLong(header, "iat")) > MAX_SKEW_MS) {
            throw new ProtocolViolationException("Signed response is stale", null);
        }
        return Base64Url.decode(parts[1], false);
    }
}
