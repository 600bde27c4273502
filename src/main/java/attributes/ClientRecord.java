package attributes;

/**
 * The stored state of one client session. The client detail code and the cluster session code
 * read the same values under two sets of names: isActive/isConnected and isPersistent/!isCleanStart.
 */
public class ClientRecord {

    private final boolean connected;
    private final boolean cleanStart;
    private final String nodeId;
    /**
     * Offline session time to live in seconds; negative means unlimited.
     */
    private final int sessionExpiry;

    public ClientRecord(final boolean connected, final boolean cleanStart, final String nodeId, final int sessionExpiry) {
        this.connected = connected;
        this.cleanStart = cleanStart;
        this.nodeId = nodeId;
        this.sessionExpiry = sessionExpiry;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isActive() {
        return connected;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public boolean isPersistent() {
        return !cleanStart;
    }

    /**
     * The node the client is connected to.
     */
    public String getNodeId() {
        return nodeId;
    }

    public int getSessionExpiry() {
        return sessionExpiry;
    }
}
