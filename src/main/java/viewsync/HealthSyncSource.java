/*
 * Replicates, between cluster nodes, the last-seen times of nodes that have left. collect packs
 * this node's timestamp map into a HealthRequest, sync hands the exchange with one node to the
 * messenger, and apply merges a received request into the node registry. The registry is the only
 * state these methods read or write.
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

import viewrequests.HealthRequest;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The nodes that have left the cluster and when they were last seen, replicated to the other
 * nodes.
 */
@Singleton
public class HealthSyncSource extends SyncSource {

    private final ClusterNodeRegistry nodeRegistry;
    /**
     * Resolved through the provider on each use, not at construction.
     */
    private final Provider<ClusterRequestSender> requestSender;
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public HealthSyncSource(final ClusterNodeRegistry nodeRegistry, final Provider<ClusterRequestSender> requestSender,
                            final Provider<ClusterMessenger> messenger) {
        this.nodeRegistry = nodeRegistry;
        this.requestSender = requestSender;
        this.messenger = messenger;
    }

    public ListenableFuture<HealthRequest> collect(@NotNull final Client filter) {
        return Futures.immediateFuture(new HealthRequest(nodeRegistry.getNodeTimestamps()));
    }

    /**
     * Takes in the later last-seen time of each node that is not in this node's view.
     */
    public ListenableFuture<Void> apply(@NotNull final HealthRequest request) {
        // Read once before the loop; each entry of the request is compared with this map.
        final Map<String, Long> known = nodeRegistry.getNodeTimestamps();
        for (final Map.Entry<String, Long> entry : request.getEntries().entrySet()) {
            final Long lastSeen = known.get(entry.getKey());
            // A node that is currently connected is skipped whatever its timestamps are. Otherwise
            // the newer time wins: known 1000 and received 1500 stores 1500, received 900 keeps
            // 1000, and a node with no known time takes the received one.
            if (!requestSender.get().isNodeConnected(entry.getKey()) && (lastSeen == null || lastSeen < entry.getValue())) {
                nodeRegistry.setNodeTimestamp(entry.getKey(), entry.getValue());
            }
        }
        // The merge is synchronous, so the future is already complete when returned.
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncHealth(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
