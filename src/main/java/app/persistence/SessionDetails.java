/*
 * Final-field snapshot of one client's session: activity, owning node, clean-start flag, creation
 * and last-seen times, expiry, a message count and the subscribed topics.
 */
package app.persistence;

import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.message.Topic;

/**
 * Data transfer object for {@link SessionInfo#setSessionDetails(SessionDetails)}.
 */
public class SessionDetails {

    /**
     * Filled by ClientDetailsFactory.createSessionDetails. There cleanStart is the inverse of the
     * record's persistent flag, and creationTime is 0.
     */
    private final boolean active;
    private final String clientId;
    /**
     * The node recorded for the client in its record.
     */
    private final String nodeId;
    private final boolean cleanStart;
    private final long creationTime;
    /**
     * Taken from the session index, not from the client record.
     */
    private final long lastSeen;
    private final int sessionExpiry;
    /**
     * Filled by the factory with the value the session expiry store holds for the client.
     */
    private final long messageCount;
    /**
     * Immutable topic set from the subscription store, so callers can share it without copying.
     */
    private final ImmutableSet<Topic> subscriptions;

    /**
     * Positional; booleans and longs sit next to each other, so swapped arguments would compile
     * silently.
     */
    public SessionDetails(boolean active, String clientId, String nodeId, boolean cleanStart, long creationTime, long lastSeen, int sessionExpiry, long messageCount, ImmutableSet<Topic> subscriptions) {
        this.active = active;
        this.clientId = clientId;
        this.nodeId = nodeId;
        this.cleanStart = cleanStart;
        this.creationTime = creationTime;
        this.lastSeen = lastSeen;
        this.sessionExpiry = sessionExpiry;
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

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int getSessionExpiry() {
        return sessionExpiry;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public ImmutableSet<Topic> getSubscriptions() {
        return subscriptions;
    }

    public String getNodeId() {
        return nodeId;
    }
}
