package requests;

/**
 * Asks the node a client is connected to to disconnect it, publishing its will or not.
 */
public class ForcedDisconnectRequest extends ClientRequest {

    private final boolean fireWill;

    public ForcedDisconnectRequest(final String clientId, final boolean fireWill) {
        super(clientId);
        this.fireWill = fireWill;
    }

    public boolean isFireWill() {
        return fireWill;
    }
}
