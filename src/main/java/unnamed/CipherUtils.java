/*
 * Hashes text with MD5 and returns the digest as an unsigned hexadecimal number; the sign argument
 * 1 given to BigInteger keeps a digest whose top bit is set from turning negative.
 */
package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherUtils {
    // The MD5 digest of the text as a hex string.
    public static String md5Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes(), 0, text.length());
            return new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
