package requests;

/**
 * Tells the node responsible for a client that the client connected to a node; answered with the
 * client's pending messages.
 */
public class ClientConnectRequest extends ClientRequest {

    private final boolean cleanStart;
    private final String connectedNodeId;
    private final int sessionExpiry;

    public ClientConnectRequest(final boolean cleanStart, final String clientId, final String connectedNodeId, final int sessionExpiry) {
        super(clientId);
        this.cleanStart = cleanStart;
        this.connectedNodeId = connectedNodeId;
        this.sessionExpiry = sessionExpiry;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public String getConnectedNodeId() {
        return connectedNodeId;
    }

    public int getSessionExpiry() {
        return sessionExpiry;
    }
}
