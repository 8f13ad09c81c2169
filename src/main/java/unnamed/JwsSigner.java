package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;

/**
 * Compact JWS with a detached payload: header..signature, signed over header.payload.
 */
public final class JwsSigner {
    public static String sign(byte[] payload, PrivateKey key, String jwsName, SigningAlgorithm algorithm, SecureRandom random) throws GeneralSecurityException {
        String header = Base64Url.encodeToString(("{\"alg\":\"" + jwsName + "\"}").getBytes(StandardCharsets.US_ASCII));
        Signature signature = Signature.getInstance(algorithm.javaName);
        // Parameters after the key, so the key's own provider is chosen.
        signature.initSign(key, random);
        signature.setParameter(algorithm.parameters);
        signature.update((header + "." + Base64Url.encodeToString(payload)).getBytes(StandardCharsets.US_ASCII));
        return header + ".." + Base64Url.encodeToString(signature.sign());
    }
}
