package requests;

import attributes.ClientRecord;

import expiry.ExpiryPolicy;

import java.util.Objects;

/**
 * A replicated client session: its record, the time it was written and its version. Sent on its
 * own, it asks a node to take the session in.
 */
public class Subscription extends ClientRequest {

    private final long timestamp;
    private final ExpiryPolicy expiryPolicy;
    private final ClientRecord record;

    public Subscription(final long timestamp, final ExpiryPolicy expiryPolicy, final String clientId, final ClientRecord record) {
        super(clientId);
        this.timestamp = timestamp;
        this.expiryPolicy = expiryPolicy;
        this.record = record;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ExpiryPolicy getExpiryPolicy() {
        return expiryPolicy;
    }

    public ClientRecord getRecord() {
        return record;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Subscription)) {
            return false;
        }
        final Subscription that = (Subscription) o;
        return timestamp == that.timestamp && getClientId().equals(that.getClientId()) && Objects.equals(expiryPolicy, that.expiryPolicy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClientId(), timestamp);
    }
}
