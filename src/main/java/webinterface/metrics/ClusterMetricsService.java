/*
 * Collects dropped message metrics from the nodes in the cluster for web UI listeners. While at
 * least one listener is registered, ClusterPushTask runs on the scheduler. It reads the node ids,
 * drops entries for nodes that are gone, asks each node for its snapshot through requestMetric
 * and, once all answers succeed, passes metricsByNode to each listener. refreshClientMetrics
 * clears the merged client and group maps and rebuilds them from every node through
 * MetricsMergeCallback, and refreshNodeMetrics sends a void request to each node. Each node
 * request first checks versionChecker, and loadConfig must run before startScheduler so that the
 * delay is set.
 */
package webinterface.metrics;

import dropped.ApplicationService;
import dropped.ClientDroppedMetrics;
import snapshot.ClientSnapshot;
import dropped.DroppedMetricMaps;
import dropped.GroupDroppedMetrics;

import app.webinterface.executor.WebinterfaceExecutor;
import config.ConfigReader;
import cluster.ClusterNodeRegistry;
import component.Component2;
import nodes.NodeRegistry;
import qualifiers.ClusterNodeQualifier;
import transport.ClusterRequestSender;
import messages.DroppedMetricMapsRequest;
import messages.NodeMetricRequest;
import messages.VoidRequest;
import mappers.MapsResponseMapper;
import mappers.NodeMetricResponseMapper;
import mappers.VoidResponseMapper;
import webui.MainUI;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component2
public class ClusterMetricsService implements DroppedMessageService {

    private static final Logger logger = LoggerFactory.getLogger(ClusterMetricsService.class);
    /**
     * Lowest node version that gets metric requests. While any node is older than this, or has
     * no known version yet, each request first checks the target node's own version.
     */
    private static final String clusterVersion = "3.3.0";
    /**
     * The push task is scheduled only while this list is non-empty: adding the first listener
     * starts it and removing the last one cancels it.
     */
    private final CopyOnWriteArrayList<MetricsListener> listeners;
    private final ListeningScheduledExecutorService scheduler;
    private final ListeningExecutorService executor;
    private final NodeRegistry nodeRegistry;
    private final ClusterRequestSender requestSender;
    private final ClusterNodeRegistry versionChecker;
    private final ConfigReader configReader;
    private final ApplicationService applicationService;
    /**
     * Keyed by node id, and the skip list map keeps listeners seeing nodes in sorted id order while
     * node answers are stored on executor threads. pruneStaleNodes drops ids that have left the registry.
     */
    @VisibleForTesting final Map<String, ClientSnapshot> metricsByNode;
    /**
     * Merged per-client totals across all nodes, cleared and refilled by pullClientMetrics;
     * getMergedClientMetrics hands out this live map.
     */
    private final ConcurrentHashMap<String, ClientDroppedMetrics> clientMetrics;
    /**
     * Merged per-group totals, handled the same way as clientMetrics and shared with
     * MetricsMergeCallback.
     */
    private final ConcurrentHashMap<String, GroupDroppedMetrics> groupMetrics;
    /**
     * One task instance is reused for both the scheduled runs and the immediate runs started by
     * addListener.
     */
    @VisibleForTesting final ClusterPushTask pushTask;
    /**
     * Set by startScheduler; removeListener cancels it when the last listener leaves.
     */
    private ScheduledFuture pushFuture;
    /**
     * Overwritten from the registry by each pull method and read by pruneStaleNodes, so pruning
     * compares against the ids from the most recent pull.
     */
    private Set<String> nodeIds;
    /**
     * Milliseconds between the end of one push run and the start of the next; it stays zero until
     * loadConfig runs.
     */
    private long pushDelay;

    @Inject
    public ClusterMetricsService(@WebinterfaceExecutor ListeningScheduledExecutorService scheduler,
                                 @WebinterfaceExecutor ListeningExecutorService executor,
                                 @ClusterNodeQualifier NodeRegistry nodeRegistry,
                                 ClusterRequestSender requestSender,
                                 ClusterNodeRegistry versionChecker,
                                 ConfigReader configReader,
                                 ApplicationService applicationService) {

        this.scheduler = scheduler;
        this.executor = executor;
        this.nodeRegistry = nodeRegistry;
        this.requestSender = requestSender;
        this.versionChecker = versionChecker;
        this.configReader = configReader;
        this.applicationService = applicationService;
        this.listeners = new CopyOnWriteArrayList<>();
        this.pushTask = new ClusterPushTask();
        this.metricsByNode = new ConcurrentSkipListMap<>();
        this.clientMetrics = new ConcurrentHashMap<>();
        this.groupMetrics = new ConcurrentHashMap<>();
    }

    @PostConstruct
    public void loadConfig() {
        // Read once after injection, with the same key the local service uses.
        pushDelay = configReader.getLong("webinterface.local.dropped.message.total.metric.read.scheduler.delay");
    }

    //add a listener to listeners
    @Override
    public void addListener(MetricsListener listener) {

        Preconditions.checkNotNull(listener, "A Callback must never be null");
        listeners.add(listener);

        //if it is the only listener, start the execution
        if (listeners.size() == 1) {
            // Zero initial delay, so the first push starts at once.
            startScheduler();
        }
        // Run immediately if listener is not first
        else {
            // The extra run fills the new listener now instead of after the next fixed delay.
            scheduler.execute(pushTask);
        }
    }

    //remove the listener from listeners
    @Override
    public void removeListener(MetricsListener listener) {

        Preconditions.checkNotNull(listener, "A Callback must never be null");
        listeners.remove(listener);

        //if there are no listeners cancel the future for clean termination
        if (listeners.isEmpty()) {
            // cancel(true) may interrupt a run in progress; a later addListener schedules a new
            // future.
            pushFuture.cancel(true);
        }
    }

    @Override
    public void startScheduler() {
        // The fixed delay counts from the end of run(), which returns as soon as the node requests
        // are sent, not when the nodes answer.
        this.pushFuture = scheduler.scheduleWithFixedDelay(pushTask, 0L, pushDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public ClientSnapshot getLocalMetric() {
        // This node's own snapshot, read straight from the application service without any cluster
        // request.
        return applicationService.getClientSnapshot();
    }

    //get dropped message metrics from a single node. Node must not be null
    @Override
    public ListenableFuture<ClientSnapshot> requestMetric(@NotNull String nodeId) {

        // Any synchronous failure, including a null nodeId or an error from the version checker,
        // is returned as a failed future instead of being thrown, so callers only ever handle
        // futures.
        try {
            Preconditions.checkNotNull(nodeId, "Node must not be null");
            SettableFuture<ClientSnapshot> future = SettableFuture.create();

            // When no node is older than clusterVersion or of unknown version, the per-node version lookup is skipped.
            if (!versionChecker.hasNodeOlderThan(clusterVersion)) {
                // setFuture makes the returned future complete with the request's result, and
                // cancelling it also cancels the request.
                future.setFuture(sendMetricRequest(nodeId));
            } else {
                // Otherwise the target node's version is fetched first, and VersionCallback
                // decides on executor whether to send; an old or unknown version gives a null
                // result instead of an error.
                Futures.addCallback(versionChecker.getVersionAsync(nodeId), new VersionCallback<ClientSnapshot>(future) {
                    @Override
                    void dispatch() {
                        future.setFuture(sendMetricRequest(nodeId));
                    }
                }, executor);
            }
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    //refresh dropped message metrics from a single node. Node must not be null
    private ListenableFuture<Void> refreshNode(@NotNull String nodeId) {

        // Same version gate and error handling as requestMetric, but it sends the refresh request,
        // and its result carries no data.
        try {
            Preconditions.checkNotNull(nodeId, "Node must not be null");
            SettableFuture<Void> future = SettableFuture.create();

            if (!versionChecker.hasNodeOlderThan(clusterVersion)) {
                future.setFuture(sendRefreshRequest(nodeId));
            } else {
                Futures.addCallback(versionChecker.getVersionAsync(nodeId), new VersionCallback<Void>(future) {
                    @Override
                    void dispatch() {
                        future.setFuture(sendRefreshRequest(nodeId));
                    }
                }, executor);
            }
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    //get clientMetrics for local node
    @Override
    public ImmutableMap getClientMetrics() {
        return applicationService.getClientMetrics();
    }

    //get groupMetrics for local node
    @Override
    public ImmutableMap getGroupMetrics() {
        return applicationService.getGroupMetrics();
    }

    //get dropped message metric maps from a single node. Node must not be null
    @Override
    public ListenableFuture<DroppedMetricMaps> requestMaps(@NotNull String nodeId) {

        try {
            Preconditions.checkNotNull(nodeId, "Node must not be null");
            SettableFuture<DroppedMetricMaps> future = SettableFuture.create();

            // Same gate; a null result from it is treated by MetricsMergeCallback as nothing to
            // merge.
            if (!versionChecker.hasNodeOlderThan(clusterVersion)) {
                future.setFuture(sendMapsRequest(nodeId));
            } else {
                Futures.addCallback(versionChecker.getVersionAsync(nodeId), new VersionCallback<DroppedMetricMaps>(future) {
                    @Override
                    void dispatch() {
                        future.setFuture(sendMapsRequest(nodeId));
                    }
                }, executor);
            }
            return future;
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    //refresh clientMetrics and groupMetrics maps for all nodes
    @Override
    public ListenableFuture<Void> refreshClientMetrics() {

        // Only completion is reported; the merged maps are read afterwards through the getMerged
        // methods. If any node fails, the whole result fails, and the maps keep whatever was
        // merged before the failure.
        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(pullClientMetrics(), new FutureCallback<List<Void>>() {

            @Override
            public void onSuccess(@Nullable List<Void> list) {
                future.set(null);
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.debug("Refreshing dropped message metric maps failed: ", throwable);
                future.setException(throwable);
            }
        }, executor);

        return future;
    }

    //send a refresh request to all nodes
    @Override
    public ListenableFuture<Void> refreshNodeMetrics() {

        // Completes once every node has answered the refresh request; a single failing node fails
        // the whole result.
        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(pullNodeMetrics(), new FutureCallback<List<Void>>() {

            @Override
            public void onSuccess(@Nullable List<Void> list) {
                future.set(null);
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.debug("Refreshing dropped message metric maps failed: ", throwable);
                future.setException(throwable);
            }
        }, executor);

        return future;
    }

    //reset dropped message metrics for local node
    @Override
    public void resetMetrics() {
        // Resets only this node's counters in the application service; other nodes and the merged
        // maps are untouched.
        applicationService.resetClientMetrics();
        applicationService.resetGroupMetrics();
    }

    @Override
    public Map<String, ClientDroppedMetrics> getMergedClientMetrics() {
        // Live map, not a copy: it changes while pullClientMetrics clears and refills it.
        return clientMetrics;
    }

    @Override
    public Map<String, GroupDroppedMetrics> getMergedGroupMetrics() {
        return groupMetrics;
    }

    //send dropped message metric request to node and convert the response
    final ListenableFuture<ClientSnapshot> sendMetricRequest(@NotNull String nodeId) {
        final NodeMetricRequest request = new NodeMetricRequest();
        // Each call builds a new request, and the sender's response is converted by the mapper on
        // executor.
        return requestSender.send(request, nodeId, ClientSnapshot.class).transform(new NodeMetricResponseMapper(), executor);
    }

    //send dropped message metric maps request to node and convert the response
    final ListenableFuture<DroppedMetricMaps> sendMapsRequest(@NotNull String nodeId) {
        final DroppedMetricMapsRequest request = new DroppedMetricMapsRequest();
        return requestSender.send(request, nodeId, DroppedMetricMaps.class).transform(new MapsResponseMapper(), executor);
    }

    //send dropped message refresh request to node
    final ListenableFuture<Void> sendRefreshRequest(@NotNull String nodeId) {
        final VoidRequest request = new VoidRequest();
        return requestSender.send(request, nodeId, Void.class).transform(new VoidResponseMapper(), executor);
    }

    //get metrics from all nodes
    private ListenableFuture<List<Void>> pullAllMetrics() {

        List<ListenableFuture<Void>> futureList = new ArrayList<>();
        // Must be set before pruneStaleNodes, which compares metricsByNode against it.
        nodeIds = nodeRegistry.getNodeIds();
        pruneStaleNodes();

        for (String nodeId : nodeIds) {
            futureList.add(storeNodeMetric(nodeId));
        }
        // allAsList succeeds only when every node succeeds; with no node ids it succeeds at once
        // with an empty list, and listeners are still notified.
        return Futures.allAsList(futureList);
    }

    private ListenableFuture<List<Void>> pullNodeMetrics() {

        List<ListenableFuture<Void>> futureList = new ArrayList<>();
        // No pruning here; metricsByNode is left as it is.
        nodeIds = nodeRegistry.getNodeIds();

        for (String nodeId : nodeIds) {
            futureList.add(pullNodeMetric(nodeId));
        }

        return Futures.allAsList(futureList);
    }

    private ListenableFuture<Void> pullNodeMetric(String nodeId) {

        // Passes refreshNode's outcome on to a new future, with the callback run on executor.
        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(refreshNode(nodeId), new FutureCallback<Void>() {

            @Override
            public void onSuccess(@Nullable Void v) {
                future.set(v);
            }

            @Override
            public void onFailure(Throwable throwable) {
                future.setException(throwable);
            }
        }, executor);

        return future;
    }

    //remove metrics for stale nodes
    private void pruneStaleNodes() {

        // Collected first and removed afterwards.
        List<String> staleNodes = new ArrayList<>();

        // Example: with map keys a, b and c and registry ids a and c, only b is collected and
        // removed.
        for (String nodeId: metricsByNode.keySet()) {
            if (!nodeIds.contains(nodeId)) {
                staleNodes.add(nodeId);
            }
        }

        for (String staleNode : staleNodes) {
            metricsByNode.remove(staleNode);
        }
    }

    //save dropped message metric for a single node. Node must not be null
    private ListenableFuture<Void> storeNodeMetric(final String nodeId) {

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(requestMetric(nodeId), new FutureCallback<ClientSnapshot>() {

            @Override
            public void onSuccess(@Nullable ClientSnapshot metric) {
                // A null snapshot comes from the version gate; the node's earlier entry, if there
                // is one, stays in the map.
                if (metric == null) {
                    future.set(null);
                    return;
                }
                // Replaces this node's previous snapshot; other nodes' entries change on their own
                // as their answers arrive.
                metricsByNode.put(nodeId, metric);
                future.set(null);
            }

            @Override
            public void onFailure(Throwable throwable) {
                future.setException(throwable);
            }
        }, executor);

        return future;
    }

    //pull and merge clientMetrics and groupMetrics maps of all nodes
    private ListenableFuture<List<Void>> pullClientMetrics() {

        // Cleared before any request, so clients or groups no longer reported do not survive;
        // until every node answers, the maps hold only what has been merged so far.
        clientMetrics.clear();
        groupMetrics.clear();
        List<ListenableFuture<Void>> futureList = new ArrayList<>();
        nodeIds = nodeRegistry.getNodeIds();

        for (String nodeId : nodeIds) {
            futureList.add(pullNodeClientMetrics(nodeId));
        }

        return Futures.allAsList(futureList);
    }

    //request and merge client metrics from single node
    private ListenableFuture<Void> pullNodeClientMetrics(String nodeId) {

        final SettableFuture<Void> future = SettableFuture.create();

        // Every node's callback writes into the same two maps, which is why MetricsMergeCallback
        // merges each key atomically.
        Futures.addCallback(requestMaps(nodeId), new MetricsMergeCallback(future, clientMetrics, groupMetrics), executor);

        return future;
    }

    //to cleanly terminate the execution of the Task, remove the listeners that were closed
    private void removeClosedListeners() {
        // A listener is dropped when its UI is null, closing, or reports its window as no longer
        // open.
        List<MetricsListener> listenersToRemove = new ArrayList<>();
        for (MetricsListener listener : listeners) {
            UI ui = listener.getUi();
            if (ui == null || ui.isClosing()) {
                listenersToRemove.add(listener);
            } else {
                VaadinSession session = ui.getSession();
                // The UI state is read under its session lock because this runs on an executor
                // thread.
                session.lock();
                try {
                    if (!((MainUI) ui).isWindowOpen()) {
                        listenersToRemove.add(listener);
                    }
                } finally {
                    session.unlock();
                }
            }
        }

        for (MetricsListener listener : listenersToRemove) {
            // Removal goes through removeListener, so dropping the last listener also cancels the
            // schedule.
            removeListener(listener);
        }
    }

    //class that fulfils the cluster specific algorithm
    @VisibleForTesting
    class ClusterPushTask implements Runnable {

        @Override
        public void run() {
            try {
                // Returns once all requests are sent; the callback below does the rest on
                // executor.
                ListenableFuture<List<Void>> all = pullAllMetrics();

                Futures.addCallback(all, new FutureCallback<List<Void>>() {

                    @Override
                    public void onSuccess(@Nullable List<Void> list) {

                        // Closed listeners are removed only after a successful round, so a failed
                        // round leaves them in place until the next success.
                        removeClosedListeners();

                        if (listeners.isEmpty()) {
                            return;
                        }

                        for (MetricsListener listener : listeners) {
                            // Listeners receive the live sorted map, not a copy.
                            listener.onMetricsUpdate(metricsByNode);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // One failing node fails the whole round, so no listener is notified this
                        // time; the next scheduled run tries again.
                        logger.debug("Reading DroppedMessage Metrics failed: ", throwable);
                    }
                }, executor);
            } catch (Exception e) {
                // Catching here keeps the fixed-delay schedule alive, since a scheduled run that
                // throws stops all later executions.
                logger.debug("Exception thrown at local analytics PushMetricsTask: ", e);
            }
        }
    }

    //dispatches the request only if the node's version is at least the cluster version
    abstract class VersionCallback<T> implements FutureCallback<String> {

        private final SettableFuture<T> future;

        VersionCallback(SettableFuture<T> future) {
            this.future = future;
        }

        abstract void dispatch();

        @Override
        public void onSuccess(@Nullable String version) {

            // A null version, or a compare result of -1 or below, completes the future with null,
            // so the caller gets no data from that node instead of an error.
            if (version != null && versionChecker.compareVersions(version, clusterVersion) > -1) {
                dispatch();
            } else {
                future.set(null);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed version lookup fails the request future, and the request is not sent.
            this.future.setException(throwable);
        }
    }
}
