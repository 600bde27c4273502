package requests;

import expiry.ExpiryPolicy;

/**
 * A replicated client session in the form nodes older than 3.3.0 take: the record in its slot
 * form (see records.ClientRecords) with its session expiry apart.
 */
public class AddClientRequest extends ClientRequest {

    private final long timestamp;
    private final ExpiryPolicy expiryPolicy;
    private final String slot;
    private final int sessionExpiry;

    public AddClientRequest(final long timestamp, final ExpiryPolicy expiryPolicy, final String clientId, final String slot, final int sessionExpiry) {
        super(clientId);
        this.timestamp = timestamp;
        this.expiryPolicy = expiryPolicy;
        this.slot = slot;
        this.sessionExpiry = sessionExpiry;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ExpiryPolicy getExpiryPolicy() {
        return expiryPolicy;
    }

    public String getSlot() {
        return slot;
    }

    public int getSessionExpiry() {
        return sessionExpiry;
    }
}
