package requests;

/**
 * Asks the node a client is connected to to close the connection, as the client connects again
 * on another node.
 */
public class ClientTakeoverRequest extends ClientRequest {

    public ClientTakeoverRequest(final String clientId) {
        super(clientId);
    }
}
