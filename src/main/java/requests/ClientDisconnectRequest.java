package requests;

/**
 * Tells the node responsible for a client that the client left the node with the address.
 */
public class ClientDisconnectRequest extends ClientRequest {

    private final String address;

    public ClientDisconnectRequest(final String clientId, final String address) {
        super(clientId);
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
