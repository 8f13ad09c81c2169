/*
 * The allowed RSA modulus sizes, 2048 or 3072 bits, and the public exponent 65537.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Set;

public abstract class RsaParams {
    public static final Set<Integer> SUPPORTED_MODULUS_SIZES = Sets.of(new Integer[]{2_048, 3_072});
    public static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65_537);
}
