package util;

import attributes.ClientRecord;

/**
 * Tells whether a client session has outlived its offline time to live.
 */
public class ExpiryCheck {

    /**
     * A disconnected session expires once it has been unchanged for longer than its session
     * expiry (seconds). A connected session and a negative (unlimited) expiry never expire.
     *
     * @param ageMillis milliseconds since the session was last changed
     */
    public static boolean isExpired(final ClientRecord record, final long ageMillis) {
        return !record.isConnected() && record.getSessionExpiry() >= 0 && ageMillis > record.getSessionExpiry() * 1000L;
    }
}
