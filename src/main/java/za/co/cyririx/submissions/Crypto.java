/*
 * Hashing and key derivation for SchoolFiles: SHA-256 in lowercase hex, and a 256-bit store key
 * derived from the offline passphrase and a per-identity salt with PBKDF2 and HMAC-SHA256.
 */
package za.co.cyririx.submissions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Crypto {
    static String hash(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data))
            text.append(String.format("%02x", value));
        return text.toString();
    }

    /**
     * The same pin and salt always give the same key, so unlock() reopens what open() wrote.
     */
    static byte[] derive(String pin, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                210000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
