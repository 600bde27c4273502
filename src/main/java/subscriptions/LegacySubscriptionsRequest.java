/*
 * Converts a set of subscriptions into a list of client requests, one per subscription in the
 * set's iteration order. Each request carries the timestamp, expiry policy and client id, the
 * record turned into a slot, and the record's session expiry.
 */
package subscriptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import records.ClientRecords;

import requests.AddClientRequest;
import requests.Subscription;

/**
 * Client sessions in the form nodes older than 3.3.0 take: one {@link AddClientRequest} each.
 */
public class LegacySubscriptionsRequest {

    private final ImmutableList<AddClientRequest> clients;

    /**
     * Private, so instances come only from fromSubscriptions.
     */
    private LegacySubscriptionsRequest(final ImmutableList<AddClientRequest> clients) {
        this.clients = clients;
    }

    public static LegacySubscriptionsRequest fromSubscriptions(final ImmutableSet<Subscription> subscriptions) {
        final ImmutableList.Builder<AddClientRequest> clients = ImmutableList.builder();
        for (final Subscription subscription : subscriptions) {
            clients.add(new AddClientRequest(subscription.getTimestamp(), subscription.getExpiryPolicy(), subscription.getClientId(),
                    ClientRecords.toSlot(subscription.getRecord()), subscription.getRecord().getSessionExpiry()));
        }
        // An empty set gives a request with an empty list.
        return new LegacySubscriptionsRequest(clients.build());
    }

    public ImmutableList<AddClientRequest> getClients() {
        return clients;
    }
}
