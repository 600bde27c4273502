package cluster.session;

import attributes.ClientRecord;

import com.hivemq.spi.annotations.Nullable;

import expiry.ExpiryPolicy;

/**
 * A client session as it was before a write: its version, the time and the record.
 */
public class SessionSnapshot {

    private final ExpiryPolicy policy;
    private final Long lastSeen;
    private final ClientRecord record;

    public SessionSnapshot(final ExpiryPolicy policy, @Nullable final Long lastSeen, @Nullable final ClientRecord record) {
        this.policy = policy;
        this.lastSeen = lastSeen;
        this.record = record;
    }

    public ExpiryPolicy getPolicy() {
        return policy;
    }

    @Nullable
    public Long getLastSeen() {
        return lastSeen;
    }

    @Nullable
    public ClientRecord getRecord() {
        return record;
    }
}
