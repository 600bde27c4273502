/*
 * Replicates the cluster state of each node: collect returns every state the node tracker holds,
 * apply merges a received list into the tracker, and sync asks the cluster messenger to send the
 * states to a node. Apply never overwrites this node's own state. It takes the sender's view of
 * itself, and for any other node it only fills in a state the tracker still holds as UNKNOWN.
 */
package statesync;

import cluster.ClusterMessenger;
import cluster.ClusterNodeTracker;
import cluster.ClusterState;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import config.InstanceIdentity;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import staterequests.StateEntry;
import staterequests.StateRequest;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The cluster states of the nodes, replicated to the other nodes.
 */
@Singleton
public class StateSyncSource extends SyncSource {

    private final ClusterNodeTracker tracker;
    private final InstanceIdentity instanceIdentity;
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public StateSyncSource(final ClusterNodeTracker tracker, final InstanceIdentity instanceIdentity, final Provider<ClusterMessenger> messenger) {
        this.tracker = tracker;
        this.instanceIdentity = instanceIdentity;
        this.messenger = messenger;
    }

    public ListenableFuture<ImmutableList<StateEntry>> collect(@NotNull final Client filter) {
        return Futures.immediateFuture(tracker.getStates());
    }

    /**
     * Takes the sender's own state in, and the states of nodes this node knows nothing of.
     */
    public ListenableFuture<Void> apply(@NotNull final StateRequest request, @NotNull final String senderNodeId) {
        for (final StateEntry entry : request.getEntries()) {
            final boolean unknown = tracker.getNodeState(entry.getNodeId()) == ClusterState.UNKNOWN;
            // For example, with this node A receiving entries for A, B and C from sender B: A is
            // skipped, B is always set, and C is set only if the tracker holds C as UNKNOWN.
            if (!entry.getNodeId().equals(instanceIdentity.getNodeId()) && (entry.getNodeId().equals(senderNodeId) || unknown)) {
                tracker.setNodeState(entry.getNodeId(), entry.getState());
            }
        }
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncState(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
