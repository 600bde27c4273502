/*
 * Wraps the immutable set of subscriptions one node sends another, handed out unchanged by its
 * getter.
 */
package subscriptions;

import com.google.common.collect.ImmutableSet;

import requests.Subscription;

/**
 * Client sessions for another node to merge in.
 */
public class SubscriptionsRequest {

    private final ImmutableSet<Subscription> subscriptions;

    public SubscriptionsRequest(final ImmutableSet<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public ImmutableSet<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
