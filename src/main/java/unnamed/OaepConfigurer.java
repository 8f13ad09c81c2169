/*
 * Passes MGF1 digest names to a keystore key spec builder, so callers below that API level must
 * not reach this method.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

public abstract class OaepConfigurer {
    // KeyGenParameterSpec.Builder.setMgf1Digests exists from API 35 on
    public static void configure(final KeyGenParameterSpec.Builder builder, final String[] mgf1Digests) {
        builder.setMgf1Digests(mgf1Digests);
    }
}
