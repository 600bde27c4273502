/*
 * Holds a set of ClientConnection objects as given, without copying, and returns that same set
 * from getConnections.
 */
package app.persistence;

import java.util.Set;

public class SubscriptionHolder {
    final Set<ClientConnection> connections;

    public SubscriptionHolder(Set<ClientConnection> connections) {
        this.connections = connections;
    }

    public Set<ClientConnection> getConnections() {
        return connections;
    }
}
