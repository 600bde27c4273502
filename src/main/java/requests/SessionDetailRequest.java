package requests;

/**
 * Asks the node a client is connected to for the client's session details. The node answers with
 * its local {@link app.persistence.SessionInfo}.
 */
public class SessionDetailRequest {

    private final String clientId;

    public SessionDetailRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
