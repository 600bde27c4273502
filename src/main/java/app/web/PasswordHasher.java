package app.web;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.security.MessageDigest;

/**
 * A password hasher
 */
public class PasswordHasher {

    /**
     * Hex SHA-256 of the salt followed by the password in UTF-8; salt "s" with password "pw"
     * hashes "spw".
     */
    public String hash(String password, String salt){

        return Hashing.sha256().hashString(salt + password, Charsets.UTF_8).toString();
    }

    /**
     * Compares strings in constant time. See {@link MessageDigest#isEqual(byte[], byte[])}.
     * Two null values are equal, a single null value never equals anything.
     * @param x the first string
     * @param y the second string
     * @return true if both strings are equal
     */
    public boolean secureEquals(String x, String y) {
        if (x == null && y == null) {
            x = "";
            y = "";
        }
        // A single null compares "" with "a", which always differ, still through the constant-time
        // check.
        if (x == null || y == null) {
            x = "";
            y = "a";
        }

        return MessageDigest.isEqual(x.getBytes(Charsets.UTF_8), y.getBytes(Charsets.UTF_8));
    }
}
