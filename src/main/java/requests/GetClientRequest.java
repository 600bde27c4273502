package requests;

/**
 * Asks the node responsible for a client for its session record.
 */
public class GetClientRequest extends ClientRequest {

    public GetClientRequest(final String clientId) {
        super(clientId);
    }
}
