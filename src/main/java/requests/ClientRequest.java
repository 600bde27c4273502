package requests;

/**
 * A cluster request about one client session.
 */
public abstract class ClientRequest {

    private final String clientId;

    protected ClientRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
