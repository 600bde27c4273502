package persistence;

/**
 * Names the client whose attributes a query reads or writes.
 */
public class ClientIdRequest {

    private final boolean shared;
    private final String clientId;

    public ClientIdRequest(final boolean shared, final String clientId) {
        this.shared = shared;
        this.clientId = clientId;
    }

    public boolean isShared() {
        return shared;
    }

    public String getClientId() {
        return clientId;
    }
}
