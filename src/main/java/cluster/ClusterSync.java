/*
 * Wires cluster replication together. Registered handlers pass incoming requests to the sync
 * sources, ClusterMessenger runs the periodic and per-node syncs, ClusterNodeTracker records node
 * states, and ClusterMergeCoordinator supplies the scheduler and the state broadcasts. The
 * replicatedTo set is the shared state: a node is added only after all nine per-node syncs to it
 * succeed, and it is removed when it dies or when a new replication to it begins. With the cluster
 * off, nothing is registered or started.
 */
package cluster;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.spi.annotations.NotNull;

import config.ClusterEnabledCheck;
import config.ConfigReader;

import dropsync.DropSyncSource;

import droprequests.DropRequest;
import droprequests.LegacyDropRequest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import joinrequests.JoinRequest;

import joinsync.JoinSyncSource;

import leaverequests.LeaveRequest;

import leavesync.LeaveSyncSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pingrequests.PingRequest;

import requests.ReplicationFinishedRequest;

import snapshotrequests.SnapshotRequest;

import snapshotsync.SnapshotSyncSource;

import staterequests.StateRequest;

import statesync.StateSyncSource;

import transport.JGroupsRequestSender;
import transport.RequestHandlerRegistry;

import viewrequests.HealthRequest;
import viewrequests.ViewRequest;

import viewsync.HealthSyncSource;
import viewsync.ViewSyncSource;

import writer.SessionSlots;

/**
 * When the cluster is on: answers the replication requests on this node, starts the periodic
 * syncs, replicates every kind of data to each node that joins or comes back after a partition,
 * takes this node through its join (JOINING until every running node has replicated its data to
 * it, then RUNNING), starts the merge after a partition, and every "vector-clock.ignore-schedule"
 * seconds drops from the vector clock the nodes gone for longer than "offline-node.max-age"
 * seconds; all of that ends when this node stops.
 */
@Singleton
public class ClusterSync implements StateListener {

    private static final Logger log = LoggerFactory.getLogger(ClusterSync.class);

    /**
     * The providers are first asked for instances only after the cluster check has passed, or
     * later from state events.
     */
    private final Provider<ClusterMessenger> messenger;
    private final ClusterNodeTracker tracker;
    private final Provider<ClusterMergeCoordinator> coordinator;
    private final Provider<JGroupsRequestSender> requestSender;
    private final ConfigReader configReader;
    /**
     * Holds the ids of nodes to which this node's latest full replication has completed; the
     * ReplicationFinishedRequest handler reads it with the asking node as sender.
     */
    private final Set<String> replicatedTo = ConcurrentHashMap.newKeySet();
    /**
     * Makes join() run at most once, even if JOINING is reported again for this node.
     */
    private final AtomicBoolean joined = new AtomicBoolean();

    @Inject
    ClusterSync(final ClusterEnabledCheck clusterCheck, final RequestHandlerRegistry handlers, final Provider<ClusterMessenger> messenger,
                final ClusterNodeTracker tracker, final Provider<ClusterMergeCoordinator> coordinator,
                final Provider<JGroupsRequestSender> requestSender, final ConfigReader configReader, final Provider<ClusterNodeRegistry> nodeRegistry,
                final SnapshotSyncSource snapshots, final JoinSyncSource groups, final LeaveSyncSource wills, final DropSyncSource queues,
                final StateSyncSource states, final ViewSyncSource versions, final HealthSyncSource departedNodes) {
        this.messenger = messenger;
        this.tracker = tracker;
        this.coordinator = coordinator;
        this.requestSender = requestSender;
        this.configReader = configReader;
        // With the cluster off, the fields are set but no handler, sync, listener or cleanup
        // schedule exists.
        if (!clusterCheck.isClusterEnabled()) {
            return;
        }
        handlers.register(SnapshotRequest.class, (request, sender) -> snapshots.apply(request));
        handlers.register(JoinRequest.class, (request, sender) -> groups.apply(request));
        handlers.register(LeaveRequest.class, (request, sender) -> wills.apply(request));
        handlers.register(DropRequest.class, (request, sender) -> queues.apply(request));
        // The legacy form wraps a DropRequest, which is unwrapped so both forms go through the
        // same drop source.
        handlers.register(LegacyDropRequest.class, (request, sender) -> queues.apply(request.getRequest()));
        handlers.register(PingRequest.class, (request, sender) -> Futures.immediateFuture(null));
        handlers.register(StateRequest.class, states::apply);
        handlers.register(ViewRequest.class, (request, sender) -> versions.apply(request));
        handlers.register(HealthRequest.class, (request, sender) -> departedNodes.apply(request));
        // Answers true only if the last replication to the asking node completed; while a new one
        // is running or after one failed, the id is absent and the answer is false.
        handlers.register(ReplicationFinishedRequest.class, (request, sender) -> Futures.immediateFuture(replicatedTo.contains(sender)));

        // This node starts as JOINING, and join() later runs when the sender reports JOINING for
        // the local node to this listener.
        tracker.setNodeState(requestSender.get().getLocalNodeId(), ClusterState.JOINING);
        requestSender.get().addStateListener(this);
        final ClusterMessenger sync = messenger.get();
        sync.runSnapshotSync();
        sync.runJoinSync();
        sync.runLeaveSync();
        sync.runMergeSync();
        sync.runDropSync();
        sync.runPingSync();
        sync.runStateSync();
        sync.runViewSync();
        sync.runHealthSync();

        // The same value is both the first delay and the delay between runs: 60 gives a first
        // cleanup after 60 s, then 60 s after each run ends. The max age goes to the task in
        // milliseconds.
        final long schedule = configReader.getLong("vector-clock.ignore-schedule");
        coordinator.get().scheduler.scheduleWithFixedDelay(new VectorClockCleanupTask(tracker.getClock(), nodeRegistry.get(),
                TimeUnit.SECONDS.toMillis(configReader.getLong("offline-node.max-age"))), schedule, schedule, TimeUnit.SECONDS);
    }

    @Override
    public void onStateChanged(@NotNull final ClusterState state, @NotNull final String nodeId) {
        // Events about this node only start its join or stop its work; they never change the
        // tracker or start a replication.
        if (nodeId.equals(requestSender.get().getLocalNodeId())) {
            if (state == ClusterState.JOINING && joined.compareAndSet(false, true)) {
                join();
            } else if (state == ClusterState.DEAD) {
                // This node has left the cluster: its syncs end, and so do its join or merge and the
                // vector clock cleanup, which run on the merge scheduler.
                messenger.get().stopSyncs();
                coordinator.get().scheduler.shutdown();
            }
            return;
        }
        switch (state) {
            case DEAD:
                // A dead node stays in the tracker as DEAD and leaves replicatedTo, so it is not
                // reported as replicated if it comes back.
                tracker.setNodeState(nodeId, ClusterState.DEAD);
                replicatedTo.remove(nodeId);
                return;
            case MERGING:
                // The node was running in the other part of the cluster.
                tracker.setNodeState(nodeId, ClusterState.RUNNING);
                // Data is pushed to the returning node before this node starts its own merge.
                // While a merge is already running, merge() returns null and starts nothing, so
                // several MERGING nodes lead to one merge.
                replicateTo(nodeId);
                coordinator.get().merge();
                return;
            default:
                // Any other state, including JOINING, RUNNING and UNKNOWN, is recorded as given
                // and starts a full replication to that node.
                tracker.setNodeState(nodeId, state);
                replicateTo(nodeId);
        }
    }

    /**
     * Replicates every kind of data to the node; once all is applied there, the node is told so
     * when it asks ({@link ReplicationFinishedRequest}).
     */
    private void replicateTo(final String nodeId) {
        // Removed first so that a node asking during this round gets false until the round
        // completes.
        replicatedTo.remove(nodeId);
        final ClusterMessenger sync = messenger.get();
        // All nine syncs use the CLIENT_SESSION slot. allAsList fails as soon as any one fails,
        // which keeps the node out of replicatedTo.
        final ImmutableList<ListenableFuture<Void>> syncs = ImmutableList.of(sync.syncSnapshot(nodeId, SessionSlots.CLIENT_SESSION),
                sync.syncJoin(nodeId, SessionSlots.CLIENT_SESSION), sync.syncLeave(nodeId, SessionSlots.CLIENT_SESSION),
                sync.syncMerge(nodeId, SessionSlots.CLIENT_SESSION), sync.syncDrop(nodeId, SessionSlots.CLIENT_SESSION),
                sync.syncPing(nodeId, SessionSlots.CLIENT_SESSION), sync.syncState(nodeId, SessionSlots.CLIENT_SESSION),
                sync.syncView(nodeId, SessionSlots.CLIENT_SESSION), sync.syncHealth(nodeId, SessionSlots.CLIENT_SESSION));
        Futures.addCallback(Futures.allAsList(syncs), new FutureCallback<Object>() {
            @Override
            public void onSuccess(final Object result) {
                replicatedTo.add(nodeId);
                log.debug("Replicated the data of this node to node {}.", nodeId);
            }

            @Override
            public void onFailure(final Throwable t) {
                // The node then stays out of replicatedTo until a later state event for it starts
                // a new replication.
                log.error("Could not replicate the data of this node to node {}: {}", nodeId, String.valueOf(t));
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Waits until every running node has replicated its data to this node, then is RUNNING.
     */
    private void join() {
        final ClusterMergeCoordinator merge = coordinator.get();
        final ListenableFuture<Void> replication = new ClusterJoinProcess(tracker, requestSender.get(), configReader, merge.scheduler, false).replicate();
        Futures.addCallback(replication, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                // The local state is set to RUNNING before the broadcast, so this node's tracker
                // already shows it running when the others are told.
                tracker.setNodeState(requestSender.get().getLocalNodeId(), ClusterState.RUNNING);
                merge.broadcastState(ClusterState.RUNNING);
                log.info("Cluster node {} joined the cluster.", requestSender.get().getLocalNodeId());
            }

            @Override
            public void onFailure(final Throwable t) {
                // The node stays JOINING after a failed join, and since joined is already set, a
                // further JOINING event does not start another join.
                log.error("Cluster join of node {} failed: {}", requestSender.get().getLocalNodeId(), String.valueOf(t));
            }
        }, merge.callbackExecutor);
    }
}
