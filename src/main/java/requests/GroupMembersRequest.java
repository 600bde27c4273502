package requests;

import java.util.Set;

/**
 * Asks a node on which nodes the clients are.
 */
public class GroupMembersRequest {

    private final Set<String> clients;

    public GroupMembersRequest(final Set<String> clients) {
        this.clients = clients;
    }

    public Set<String> getClients() {
        return clients;
    }
}
