/*
 * Pairs a client id with one subscribed topic; both are stored exactly as given, with no null
 * check, and cannot change afterwards.
 */
package requests;

import com.hivemq.spi.message.Topic;

/**
 * One topic subscription of a client.
 */
public class SnapshotEntry {

    private final String clientId;
    private final Topic topic;

    public SnapshotEntry(final String clientId, final Topic topic) {
        this.clientId = clientId;
        this.topic = topic;
    }

    public String getClientId() {
        return clientId;
    }

    public Topic getTopic() {
        return topic;
    }
}
