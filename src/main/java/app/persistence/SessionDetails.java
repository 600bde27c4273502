package app.persistence;

import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.message.Topic;

/**
 * Data transfer object for {@link SessionInfo#setSessionDetails(SessionDetails)}.
 */
public class SessionDetails {

    /**
     * Filled by ClientDetailsFactory.createSessionDetails. There cleanStart is the inverse of the
     * record's persistent flag, and pendingLimit is 0.
     */
    private final boolean active;
    private final String clientId;
    private final String connectionId;
    private final boolean cleanStart;
    private final long pendingLimit;
    private final long sessionExpiry;
    private final int receiveMaximum;
    private final long messageCount;
    private final ImmutableSet<Topic> subscriptions;

    /**
     * Parameters are positional and several neighbours are longs, so a swapped pair still
     * compiles. Keep this order in step with the call in createSessionDetails.
     */
    public SessionDetails(boolean active, String clientId, String connectionId, boolean cleanStart, long pendingLimit, long sessionExpiry, int receiveMaximum, long messageCount, ImmutableSet<Topic> subscriptions) {
        this.active = active;
        this.clientId = clientId;
        this.connectionId = connectionId;
        this.cleanStart = cleanStart;
        this.pendingLimit = pendingLimit;
        this.sessionExpiry = sessionExpiry;
        this.receiveMaximum = receiveMaximum;
        this.messageCount = messageCount;
        this.subscriptions = subscriptions;
    }

    public boolean isActive() {
        return active;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public long getPendingLimit() {
        return pendingLimit;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public int getReceiveMaximum() {
        return receiveMaximum;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public ImmutableSet<Topic> getSubscriptions() {
        return subscriptions;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
