/*
 * Collects the subscriptions held in the subscription store into entries of client id and topic,
 * takes received entries back into the store, and starts a subscription sync to a node through the
 * cluster messenger. The collect step walks every client id and keeps those the filter matches.
 * The apply step writes each entry with addSubscription, so an entry for a topic filter the client
 * already has replaces that topic's QoS. Both store-facing methods finish their work before
 * returning, so their futures are already complete.
 */
package snapshotsync;

import cluster.ClusterMessenger;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.Topic;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import requests.SnapshotEntry;

import snapshotrequests.SnapshotRequest;

import subscriptions.SubscriptionStore;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The topic subscriptions of the clients, replicated to the other nodes.
 */
@Singleton
public class SnapshotSyncSource extends SyncSource {

    private final SubscriptionStore subscriptionStore;
    /**
     * Fetched through the provider only when a sync runs, not when this singleton is built.
     */
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public SnapshotSyncSource(final SubscriptionStore subscriptionStore, final Provider<ClusterMessenger> messenger) {
        this.subscriptionStore = subscriptionStore;
        this.messenger = messenger;
    }

    /**
     * The subscriptions of the clients the filter matches, for the node.
     */
    public ListenableFuture<ImmutableSet<SnapshotEntry>> collect(@NotNull final Client filter, @NotNull final String nodeId) {
        final ImmutableSet.Builder<SnapshotEntry> entries = ImmutableSet.builder();
        for (final String clientId : subscriptionStore.getClientIds()) {
            if (filter.matches(clientId)) {
                // Adds one entry per topic filter of a matching client, so a client whose
                // subscriptions were all removed adds nothing.
                for (final Topic topic : subscriptionStore.getSubscriptions(clientId).getTopics()) {
                    entries.add(new SnapshotEntry(clientId, topic));
                }
            }
        }
        return Futures.immediateFuture(entries.build());
    }

    public ListenableFuture<Void> apply(@NotNull final SnapshotRequest request) {
        for (final SnapshotEntry entry : request.getEntries()) {
            subscriptionStore.addSubscription(entry.getClientId(), entry.getTopic());
        }
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncSnapshot(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
