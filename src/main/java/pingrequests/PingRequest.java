package pingrequests;

/**
 * Tells another node that this node is alive, and when it said so.
 */
public class PingRequest {

    private final String nodeId;
    private final long timestamp;

    public PingRequest(final String nodeId, final long timestamp) {
        this.nodeId = nodeId;
        this.timestamp = timestamp;
    }

    public String getNodeId() {
        return nodeId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
