package app.persistence;

import java.util.Set;

public class SubscriptionHolder {
    /**
     * Stores the given set as is; the getter returns that same set.
     */
    final Set<ClientConnection> subscriptions;

    public SubscriptionHolder(Set<ClientConnection> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public Set<ClientConnection> getSubscriptions() {
        return subscriptions;
    }
}
