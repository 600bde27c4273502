package requests;

/**
 * Asks the node responsible for a client which node the client is connected to.
 */
public class PasswordRequest extends ClientRequest {

    public PasswordRequest(final String clientId) {
        super(clientId);
    }
}
