package requests;

/**
 * Asks the node a client is connected to for the details of the client's connection. The node
 * answers with its local {@link app.persistence.ConnectionInfo}.
 */
public class ConnectionDetailRequest {

    private final String clientId;

    public ConnectionDetailRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
