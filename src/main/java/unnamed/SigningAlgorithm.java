/*
 * Maps the JWS name PS256 to Java's RSASSA-PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and
 * trailer field 1.
 */
package unnamed;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public enum SigningAlgorithm {
    PS256("PS256", "RSASSA-PSS", new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));

    public final String jwsName;
    public final String javaName;
    public final PSSParameterSpec parameters;

    SigningAlgorithm(String jwsName, String javaName, PSSParameterSpec parameters) {
        this.jwsName = jwsName;
        this.javaName = javaName;
        this.parameters = parameters;
    }
}
