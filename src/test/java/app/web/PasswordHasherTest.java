/*
 * Checks that the hasher hex-encodes SHA-256 of the second argument followed by the first, and how
 * secureEquals treats nulls.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHasherTest {

    private final PasswordHasher hasher = new PasswordHasher();

    @Test
    public void hashIsHexSha256OfSaltThenPassword() {
        // printf adminsecret | sha256sum
        assertEquals("f8219a8d179303e0b26fc798e673dfeb4335b507140d3b541e1204151ddb14c3", hasher.hash("secret", "admin"));
        // Salt and password are joined with no separator, so "ad" + "minsecret" and "admin" +
        // "secret" hash the same text, adminsecret.
        assertEquals(hasher.hash("secret", "admin"), hasher.hash("minsecret", "ad"));
    }

    @Test
    public void secureEqualsTreatsNullsAsTheCodeSays() {
        assertTrue(hasher.secureEquals("a", "a"));
        // Two nulls count as equal, but one null against a value does not.
        assertTrue(hasher.secureEquals(null, null));
        assertFalse(hasher.secureEquals("a", null));
        assertFalse(hasher.secureEquals("a", "b"));
    }
}
