/*
 * Replicates the broker version of each node across the cluster. collect packs this node's version
 * map into a ViewRequest, sync hands the exchange with one node to the messenger, and apply merges
 * a received request into the node registry, which holds the only state.
 */
package viewsync;

import cluster.ClusterMessenger;
import cluster.ClusterNodeRegistry;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import transport.ClusterRequestSender;

import viewrequests.ViewRequest;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The broker versions of the nodes, replicated to the other nodes.
 */
@Singleton
public class ViewSyncSource extends SyncSource {

    private final ClusterNodeRegistry nodeRegistry;
    /**
     * Resolved through the provider on each use, not at construction.
     */
    private final Provider<ClusterRequestSender> requestSender;
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public ViewSyncSource(final ClusterNodeRegistry nodeRegistry, final Provider<ClusterRequestSender> requestSender,
                          final Provider<ClusterMessenger> messenger) {
        this.nodeRegistry = nodeRegistry;
        this.requestSender = requestSender;
        this.messenger = messenger;
    }

    public ListenableFuture<ViewRequest> collect(@NotNull final Client filter) {
        // The whole version map is sent for any filter.
        return Futures.immediateFuture(new ViewRequest(nodeRegistry.getNodeVersions()));
    }

    /**
     * Takes in the versions of the nodes in this node's view whose version it does not know yet.
     */
    public ListenableFuture<Void> apply(@NotNull final ViewRequest request) {
        final Map<String, String> known = nodeRegistry.getNodeVersions();
        for (final Map.Entry<String, String> entry : request.getEntries().entrySet()) {
            // A version already known is never replaced, and only connected nodes are taken, so a
            // departed node is not added back. For example, with {a} known and {a, b, c} received,
            // where only b is connected, b alone is set.
            if (!known.containsKey(entry.getKey()) && requestSender.get().isNodeConnected(entry.getKey())) {
                nodeRegistry.setNodeVersion(entry.getKey(), entry.getValue());
            }
        }
        // The merge is synchronous, so the future is already complete when returned.
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncView(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
