/*
 * Runs the cluster's data syncs. Each sync method collects local data for a Client filter, usually
 * sends it as one request to the given node, and returns a future that completes once the matching
 * response handler's future does. Collection callbacks run on the injected cluster executor.
 * Synchronous errors come back as a failed future rather than being thrown. Each run method builds
 * a periodic task from the interval in its sync settings and registers it in syncTasks, so
 * stopSyncs can end it; most then hand the task to their sync source's schedule.
 */
package cluster;

import config.ClusterEnabledCheck;

import counters.RequestCounter;

import drophandlers.DropResponseHandler;
import drophandlers.LegacyDropResponseHandler;

import droprequests.DropRequest;
import droprequests.LegacyDropRequest;

import dropsync.DropSyncSource;

import joinhandlers.JoinResponseHandler;

import joinrequests.JoinRequest;

import joinsync.JoinSyncSource;

import leavehandlers.LeaveResponseHandler;

import leaverequests.LeaveEntry;
import leaverequests.LeaveRequest;

import leavesync.LeaveSyncSource;

import pinghandlers.PingResponseHandler;

import pingrequests.PingRequest;

import pingsync.PingSyncSource;

import qualifiers.ClusterNodeQualifier;

import nodes.NodeRegistry;

import rpc.RequestFuture;
import requests.SnapshotEntry;

import snapshothandlers.SnapshotResponseHandler;

import snapshotrequests.SnapshotRequest;

import snapshotsync.SnapshotSyncSource;

import statehandlers.StateResponseHandler;

import staterequests.StateEntry;
import staterequests.StateRequest;

import statesync.StateSyncSource;

import syncconfig.SyncSettings;

import transport.ClusterRequestSender;

import viewhandlers.HealthResponseHandler;
import viewhandlers.ViewResponseHandler;

import viewrequests.HealthRequest;
import viewrequests.ViewRequest;

import viewsync.HealthSyncSource;
import viewsync.ViewSyncSource;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import writer.Client;
import writer.PingSyncTask;
import writer.SessionSlots;
import writer.SyncTask;

@component.Component2
public class ClusterMessenger {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterMessenger.class);

    /**
     * Each sync source collects the local data for the sync method of the same kind and receives
     * that kind's periodic task through schedule.
     */
    private final SnapshotSyncSource snapshotSync;
    /**
     * Source of the merge sync: syncMerge reads its subscriptions for the given filter instead of
     * using a sync source.
     */
    private final attributes.ClientDataStore sessionStore;
    private final LeaveSyncSource leaveSync;
    private final JoinSyncSource joinSync;
    private final DropSyncSource dropSync;
    private final PingSyncSource pingSync;
    private final ViewSyncSource viewSync;
    private final HealthSyncSource healthSync;
    private final StateSyncSource stateSync;

    /**
     * Passed to every SyncTask and PingSyncTask built here, together with the request sender.
     */
    private final NodeRegistry nodeRegistry;
    /**
     * Sends each sync request to its target node; it is also handed to the periodic tasks and to
     * the callback classes.
     */
    final ClusterRequestSender requestSender;
    /**
     * Used only by the PingSyncTask built in runPingSync.
     */
    private final RequestCounter requestCounter;
    /**
     * Each run method reads the sync configuration from here when it is called, taking the
     * interval for its own kind of sync.
     */
    private final ClusterEnabledCheck settings;
    /**
     * Every collection callback here is registered on this executor, and the same executor is
     * passed to each send.
     */
    final ListeningExecutorService executor;

    /**
     * Supplies the node version check in syncDrop and is passed to the merge callback.
     */
    final ClusterNodeRegistry clusterRegistry;

    /** The periodic syncs started here, ended by {@link #stopSyncs()}. */
    private final List<SyncTask> syncTasks = new CopyOnWriteArrayList<>();

    /**
     * Stores the injected collaborators only; no sync runs until one of the run methods is called.
     */
    @Inject
    ClusterMessenger(SnapshotSyncSource snapshotSync, attributes.ClientDataStore sessionStore, LeaveSyncSource leaveSync, JoinSyncSource joinSync, DropSyncSource dropSync, PingSyncSource pingSync, StateSyncSource stateSync, ViewSyncSource viewSync, HealthSyncSource healthSync, @ClusterNodeQualifier NodeRegistry nodeRegistry, ClusterRequestSender requestSender, RequestCounter requestCounter, ClusterEnabledCheck settings, @executors.ClusterExecutor ListeningExecutorService executor, ClusterNodeRegistry clusterRegistry) {
        this.snapshotSync = snapshotSync;
        this.sessionStore = sessionStore;
        this.leaveSync = leaveSync;
        this.joinSync = joinSync;
        this.dropSync = dropSync;
        this.pingSync = pingSync;
        this.stateSync = stateSync;
        this.viewSync = viewSync;
        this.healthSync = healthSync;
        this.nodeRegistry = nodeRegistry;
        this.requestSender = requestSender;
        this.requestCounter = requestCounter;
        this.settings = settings;
        this.executor = executor;
        this.clusterRegistry = clusterRegistry;
    }

    /**
     * Works in two stages: the snapshot source collects entries for this filter and node, then
     * PolicySetCallback sends them and links the returned future to the response handler's future.
     */
    public ListenableFuture<Void> syncSnapshot(String node, Client filter) {
        try {
            final SettableFuture<Void> future = SettableFuture.create();
            final ListenableFuture<ImmutableSet<SnapshotEntry>> syncFuture = snapshotSync.collect(filter, node);
            // If the collection fails, PolicySetCallback fails the returned future and no request
            // is sent.
            Futures.addCallback(syncFuture, new PolicySetCallback(node, future, requestSender, this, filter, executor), executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * toSyncTask registers the task for stopSyncs before the snapshot source schedules it.
     */
    public void runSnapshotSync() {
        final SyncTask syncTask = toSyncTask(settings.getSyncConfig().getSnapshotSettings());
        this.snapshotSync.schedule(syncTask);
    }

    public ListenableFuture<Void> syncJoin(@NotNull final String node, @NotNull final Client filter) {
        try {
            // Unlike the other sources, the join source returns its groups directly rather than as
            // a future, so a failure here lands in the catch below.
            final ImmutableSet groups = this.joinSync.collect(filter);
            final JoinRequest joinRequest = new JoinRequest(groups);
            final RequestFuture syncFuture = this.requestSender.send(joinRequest, node, Void.class, executor);
            // The future from onResponse is returned as is, without a SettableFuture in between.
            return syncFuture.onResponse(new JoinResponseHandler(this, filter));

        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    public void runJoinSync() {
        final SyncTask syncTask = toSyncTask(settings.getSyncConfig().getJoinSettings());
        this.joinSync.schedule(syncTask);
    }

    public ListenableFuture<Void> syncLeave(String node, Client filter) {
        try {
            final SettableFuture<Void> future = SettableFuture.create();
            // Leave entries are collected by filter alone; the node is used only when
            // ClientSetCallback sends the request.
            final ListenableFuture<ImmutableSet<LeaveEntry>> syncFuture = leaveSync.collect(filter);
            Futures.addCallback(syncFuture, new ClientSetCallback(node, future, requestSender, this, filter, executor), executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    public void runLeaveSync() {
        final SyncTask syncTask = toSyncTask(settings.getSyncConfig().getLeaveSettings());
        this.leaveSync.schedule(syncTask);
    }

    public ListenableFuture<Void> syncMerge(final String node, final Client filter) {
        try {
            final SettableFuture<Void> future = SettableFuture.create();
            // ClusterRequestCallback, which also gets the node registry, receives the filtered
            // subscriptions and completes the returned future.
            Futures.addCallback(sessionStore.getSubscriptions(filter), new ClusterRequestCallback(node, filter, future, requestSender, this, executor, clusterRegistry), executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * The merge task is registered like the others, but it is started here with syncMerge rather
     * than handed to a source's schedule.
     */
    public void runMergeSync() {
        final SyncTask syncTask = toSyncTask(settings.getSyncConfig().getMergeSettings());
        // The sessions are their own source: the task runs syncMerge.
        syncTask.start(node -> syncMerge(node, SessionSlots.CLIENT_SESSION));
    }

    /**
     * Three stages: collect the drop request, look up how the node's version compares with the
     * registry's minimum version, then send the request in the format that node can read.
     */
    public ListenableFuture<Void> syncDrop(final String node, final Client filter) {
        try {
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(dropSync.collect(filter), new FutureCallback<DropRequest>() {
                @Override
                public void onSuccess(@Nullable final DropRequest result) {
                    // This runs only after the drop request has been collected, so a failed
                    // collection never reaches the version lookup.
                    Futures.addCallback(clusterRegistry.compareToMinimumVersion(node), new FutureCallback<Integer>() {

                        @Override
                        public void onSuccess(@Nullable final Integer compatibility) {
                            // A node reporting 3.2.4 compares as -1 against 3.3.0 and receives the
                            // request wrapped as a LegacyDropRequest with the legacy handler.
                            // Version 3.3.0 or later compares as 0 or 1 and receives the request
                            // as collected.
                            if (compatibility < 0) {
                                LegacyDropRequest legacyRequest = new LegacyDropRequest(result);
                                RequestFuture syncRequest = requestSender.send(legacyRequest, node, Void.class, executor);
                                future.setFuture(syncRequest.onResponse(new LegacyDropResponseHandler(ClusterMessenger.this, filter)));
                            } else {
                                RequestFuture syncRequest = requestSender.send(result, node, Void.class, executor);
                                future.setFuture(syncRequest.onResponse(new DropResponseHandler(ClusterMessenger.this, filter)));
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // A failed version lookup fails the sync as well, and nothing is sent
                            // to the node.
                            future.setException(t);
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    public void runDropSync() {
        final SyncTask syncTask = toSyncTask(settings.getSyncConfig().getDropSettings());
        dropSync.schedule(syncTask);
    }

    public ListenableFuture<Void> syncPing(final String node, final Client filter) {
        try {
            // Like the snapshot source, the ping source is given the target node as well as the
            // filter.
            final ListenableFuture<PingRequest> syncFuture = pingSync.collect(filter, node);
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(syncFuture, new FutureCallback<PingRequest>() {
                @Override
                public void onSuccess(@Nullable final PingRequest result) {
                    // The collected ping request is sent without an emptiness check.
                    RequestFuture syncRequest = requestSender.send(result, node, Void.class, executor);
                    future.setFuture(syncRequest.onResponse(new PingResponseHandler(ClusterMessenger.this, filter)));
                }

                @Override
                public void onFailure(final Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * The PingSyncTask also takes the request counter. It is added to syncTasks directly, since
     * toSyncTask builds only plain SyncTasks, and that is what lets stopSyncs end it.
     */
    public void runPingSync() {
        final int interval = settings.getSyncConfig().getPingSettings().getInterval();
        final PingSyncTask syncTask = new PingSyncTask(requestSender, nodeRegistry, interval, requestCounter);
        syncTasks.add(syncTask);
        pingSync.schedule(syncTask);
    }

    public ListenableFuture<Void> syncState(final String node, final Client filter) {
        try {
            final ListenableFuture<ImmutableList<StateEntry>> syncFuture = stateSync.collect(filter);
            // Captured so that the anonymous callback below can hand this messenger to the state
            // response handler.
            final ClusterMessenger messenger = this;
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(syncFuture, new FutureCallback<ImmutableList<StateEntry>>() {
                @Override
                public void onSuccess(@Nullable final ImmutableList<StateEntry> result) {
                    // A null or empty state list completes the returned future with null and never
                    // contacts the node.
                    if (result != null && !result.isEmpty()) {
                        final StateRequest syncRequest = new StateRequest(result);
                        final RequestFuture syncFuture = requestSender.send(syncRequest, node, Void.class, executor);
                        final ListenableFuture<Void> callbackFuture = syncFuture.onResponse(new StateResponseHandler(messenger, filter));
                        future.setFuture(callbackFuture);
                    } else {
                        future.set(null);
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * The task is added to syncTasks here because it bypasses toSyncTask.
     */
    public void runStateSync() {
        final int interval = settings.getSyncConfig().getStateSettings().getInterval();
        // Builds the same task toSyncTask would build from the state settings.
        final SyncTask syncTask = new SyncTask(requestSender, nodeRegistry, interval);
        syncTasks.add(syncTask);
        stateSync.schedule(syncTask);
    }

    /**
     * Same shape as syncState: collect, then either complete at once or send the request and
     * follow its response handler.
     */
    public ListenableFuture<Void> syncView(final String node, final Client filter) {
        try {
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(viewSync.collect(filter), new FutureCallback<ViewRequest>() {
                @Override
                public void onSuccess(@Nullable final ViewRequest result) {
                    // An empty or missing view completes without a request.
                    if (result == null || result.getEntries().isEmpty()) {
                        future.set(null);
                    } else {
                        RequestFuture syncRequest = requestSender.send(result, node, Void.class, executor);
                        future.setFuture(syncRequest.onResponse(new ViewResponseHandler(ClusterMessenger.this, filter)));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    public void runViewSync() {
        final SyncTask syncTask = toSyncTask(settings.getSyncConfig().getViewSettings());
        viewSync.schedule(syncTask);
    }

    public ListenableFuture<Void> syncHealth(final String node, final Client filter) {
        try {
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(healthSync.collect(filter), new FutureCallback<HealthRequest>() {
                @Override
                public void onSuccess(@Nullable final HealthRequest result) {
                    // Same rule as syncView: a missing or empty health request completes with null
                    // and sends nothing.
                    if (result == null || result.getEntries().isEmpty()) {
                        future.set(null);
                    } else {
                        RequestFuture syncRequest = requestSender.send(result, node, Void.class, executor);
                        future.setFuture(syncRequest.onResponse(new HealthResponseHandler(ClusterMessenger.this, filter)));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    public void runHealthSync() {
        SyncTask syncTask = toSyncTask(settings.getSyncConfig().getHealthSettings());
        healthSync.schedule(syncTask);
    }

    /**
     * Each call creates a new task and appends it, so calling a run method twice leaves two tasks
     * running; stopSyncs stops both.
     */
    @NotNull
    private SyncTask toSyncTask(final @NotNull SyncSettings syncSettings) {
        final SyncTask syncTask = new SyncTask(requestSender, nodeRegistry, syncSettings.getInterval());
        syncTasks.add(syncTask);
        return syncTask;
    }

    /**
     * Ends the periodic syncs, once this node has left the cluster.
     */
    public void stopSyncs() {
        // Calls stop on each task registered so far. The list is not cleared, so the tasks stay
        // listed after they stop.
        syncTasks.forEach(SyncTask::stop);
    }

    /**
     * Second stage of syncSnapshot: wraps the collected entries in one SnapshotRequest for nodeId
     * and completes the shared future through the snapshot response handler.
     */
    private static class PolicySetCallback implements FutureCallback<ImmutableSet<SnapshotEntry>> {

        private final String nodeId;
        private final SettableFuture<Void> future;
        private final ClusterRequestSender requestSender;
        private final ClusterMessenger owner;
        private final Client filter;
        private final ListeningExecutorService executor;

        public PolicySetCallback(final String nodeId, final SettableFuture<Void> future, final ClusterRequestSender requestSender, final ClusterMessenger owner, final Client filter, final ListeningExecutorService executor) {
            this.nodeId = nodeId;
            this.future = future;
            this.requestSender = requestSender;
            this.owner = owner;
            this.filter = filter;
            this.executor = executor;
        }

        @Override
        public void onSuccess(@Nullable final ImmutableSet<SnapshotEntry> result) {
            // There is no empty check, so every successful collection sends a request.
            final SnapshotRequest syncRequest = new SnapshotRequest(result);
            final RequestFuture syncFuture = requestSender.send(syncRequest, nodeId, Void.class, executor);
            final ListenableFuture<Void> callbackFuture = syncFuture.onResponse(new SnapshotResponseHandler(owner, filter));
            // setFuture makes the caller's future complete with the handler future's value or
            // failure.
            future.setFuture(callbackFuture);
        }

        @Override
        public void onFailure(final Throwable t) {
            // A failed collection fails the caller's future without sending anything.
            future.setException(t);
        }
    }

    /**
     * Second stage of syncLeave. It has the same structure as PolicySetCallback but sends a
     * LeaveRequest, whose answer goes to the leave response handler.
     */
    private static class ClientSetCallback implements FutureCallback<ImmutableSet<LeaveEntry>> {

        private final String nodeId;
        private final SettableFuture<Void> future;
        private final ClusterRequestSender requestSender;
        private final ClusterMessenger owner;
        private final Client filter;
        private final ListeningExecutorService executor;

        public ClientSetCallback(final String nodeId, final SettableFuture<Void> future, final ClusterRequestSender requestSender, final ClusterMessenger owner, final Client filter, final ListeningExecutorService executor) {
            this.nodeId = nodeId;
            this.future = future;
            this.requestSender = requestSender;
            this.owner = owner;
            this.filter = filter;
            this.executor = executor;
        }

        @Override
        public void onSuccess(final ImmutableSet<LeaveEntry> result) {
            // As with snapshots, the set is sent even when it is empty.
            final LeaveRequest syncRequest = new LeaveRequest(result);
            final RequestFuture syncFuture = requestSender.send(syncRequest, nodeId, Void.class, executor);
            final ListenableFuture<Void> callbackFuture = syncFuture.onResponse(new LeaveResponseHandler(owner, filter));
            future.setFuture(callbackFuture);
        }

        @Override
        public void onFailure(final Throwable t) {
            future.setException(t);
        }

    }
}
