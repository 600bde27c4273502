package app.persistence;

import java.io.Serializable;

/**
 * One row of the client list: a client session and, while the client is connected, where it
 * connects from.
 */
public class ClientConnection implements Serializable {

    private final String clientId;
    private final boolean connected;
    /**
     * The node that reported this row.
     */
    private final String nodeId;
    private final boolean cleanSession;
    private final String username;
    private final String remoteAddress;

    public ClientConnection(final String clientId, final boolean connected, final String nodeId, final boolean cleanSession, final String username, final String remoteAddress) {
        this.clientId = clientId;
        this.connected = connected;
        this.nodeId = nodeId;
        this.cleanSession = cleanSession;
        this.username = username;
        this.remoteAddress = remoteAddress;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public String getUsername() {
        return username;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
