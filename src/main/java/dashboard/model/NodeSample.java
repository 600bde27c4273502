package dashboard.model;

/**
 * A message counter of one node read at one time.
 */
public class NodeSample {

    private final long timestamp;
    private final long messageCount;

    public NodeSample(final long timestamp, final long messageCount) {
        this.timestamp = timestamp;
        this.messageCount = messageCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMessageCount() {
        return messageCount;
    }
}
