/*
 * Builds DER encodings for X.509 certificates from a few helpers: tag-length-value with long-form
 * lengths from 128 bytes, sequences, integers, object identifiers, single-byte bit lists, times
 * (UTCTime for 1950–2049, GeneralizedTime otherwise) and extensions. It then assembles a v3
 * certificate body, signs it SHA256withRSA with the issuer key, and has the JDK's
 * CertificateFactory parse the result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * The few DER and X.509 pieces the keystore stand-in and the tests' certificate authority need:
 * the JDK parses certificates but has no public builder. Certificates are v3, signed SHA256withRSA.
 */
public final class DerEncoder {
    public static byte[] tlv(final int tag, final byte[]... parts) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        final int length = body.size();
        if (length < 128) {
            out.write(length);
        } else {
            final byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            final int skip = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - skip));
            out.write(lengthBytes, skip, lengthBytes.length - skip);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    public static byte[] seq(final byte[]... parts) {
        return tlv(0x30, parts);
    }

    public static byte[] integer(final BigInteger value) {
        return tlv(0x02, value.toByteArray());
    }

    public static byte[] oid(final String dotted) {
        final String[] arcs = dotted.split("\\.");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int index = 2; index < arcs.length; index++) {
            final long arc = Long.parseLong(arcs[index]);
            for (int group = Math.max(1, (70 - Long.numberOfLeadingZeros(arc)) / 7) - 1; group >= 0; group--) {
                out.write((int) (arc >>> (7 * group)) & 0x7f | (group > 0 ? 0x80 : 0));
            }
        }
        return tlv(0x06, out.toByteArray());
    }

    // A named bit list (KeyUsage) whose bits fit one byte, bit 0 being the top bit
    public static byte[] bits(final int flags) {
        return tlv(0x03, new byte[]{(byte) Integer.numberOfTrailingZeros(flags | 0x100), (byte) flags});
    }

    public static byte[] time(final Date date) {
        final ZonedDateTime time = date.toInstant().atZone(ZoneOffset.UTC);
        final boolean utc = time.getYear() >= 1950 && time.getYear() < 2050;
        final String text = DateTimeFormatter.ofPattern(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'").format(time);
        return tlv(utc ? 0x17 : 0x18, text.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] extension(final String oid, final boolean critical, final byte[] value) {
        return seq(oid(oid), critical ? new byte[]{1, 1, (byte) 0xff} : new byte[0], tlv(0x04, value));
    }

    // BasicConstraints: cA true, or the empty sequence of an end entity
    public static byte[] basicConstraints(final boolean ca) {
        return extension("2.5.29.19", true, ca ? seq(tlv(0x01, new byte[]{(byte) 0xff})) : seq());
    }

    public static X509Certificate certificate(final X500Principal subject, final PublicKey publicKey, final BigInteger serial, final Date notBefore,
                                              final Date notAfter, final X500Principal issuer, final PrivateKey issuerKey, final byte[]... extensions)
        throws GeneralSecurityException {
        final byte[] algorithm = seq(oid("1.2.840.113549.1.1.11"), new byte[]{0x05, 0x00});
        final byte[] tbs = seq(tlv(0xa0, integer(BigInteger.TWO)), integer(serial), algorithm, issuer.getEncoded(),
            seq(time(notBefore), time(notAfter)), subject.getEncoded(), publicKey.getEncoded(),
            extensions.length == 0 ? new byte[0] : tlv(0xa3, seq(extensions)));
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(issuerKey);
        signer.update(tbs);
        final byte[] signature = signer.sign();
        final byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        final byte[] encoded = seq(tbs, algorithm, tlv(0x03, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }
}
