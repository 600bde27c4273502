package leaverequests;

import messages.StoredMessage;

/**
 * The will of a client, to be published when it leaves.
 */
public class LeaveEntry {

    private final String clientId;
    private final StoredMessage will;

    public LeaveEntry(final String clientId, final StoredMessage will) {
        this.clientId = clientId;
        this.will = will;
    }

    public String getClientId() {
        return clientId;
    }

    public StoredMessage getWill() {
        return will;
    }
}
