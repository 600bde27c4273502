/*
 * collect builds a DropRequest from the queue sizes in the SessionExpiryStore whose client ids
 * pass the filter, apply writes a received request's sizes into that store, and sync asks the
 * cluster messenger to run the exchange with one node. The futures of collect and apply are
 * already complete when returned.
 */
package dropsync;

import cluster.ClusterMessenger;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import droprequests.DropRequest;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import sessions.SessionExpiryStore;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The sizes of the message queues of the offline clients, replicated to the other nodes.
 */
@Singleton
public class DropSyncSource extends SyncSource {

    private final SessionExpiryStore queues;
    /**
     * A Provider, so the messenger is looked up only when sync runs.
     */
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public DropSyncSource(final SessionExpiryStore queues, final Provider<ClusterMessenger> messenger) {
        this.queues = queues;
        this.messenger = messenger;
    }

    /**
     * The queue sizes of the clients the filter matches.
     */
    public ListenableFuture<DropRequest> collect(@NotNull final Client filter) {
        final ImmutableMap.Builder<String, Long> sizes = ImmutableMap.builder();
        // getAll is keyed by client id, so no key repeats, and ImmutableMap.Builder would reject a
        // repeated key at build().
        for (final Map.Entry<String, Long> queue : queues.getAll().entrySet()) {
            if (filter.matches(queue.getKey())) {
                sizes.put(queue);
            }
        }
        return Futures.immediateFuture(new DropRequest(sizes.build()));
    }

    public ListenableFuture<Void> apply(@NotNull final DropRequest request) {
        for (final Map.Entry<String, Long> queue : request.getQueueSizes().entrySet()) {
            // Incoming sizes overwrite local ones key by key, and clients absent from the request
            // keep their local values.
            queues.set(queue.getKey(), queue.getValue());
        }
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncDrop(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
