/*
 * Provides dropped message metrics for a single broker without a cluster. While listeners are
 * registered, LocalPushTask runs at the configured fixed delay. It stores this node's snapshot in
 * metricsByNode under its node id, removes listeners whose UI has closed and passes the map to the
 * rest. Merged client and group metrics come straight from the application service, refreshing
 * completes at once, and each cluster-only getter or request throws
 * ClusterOperationUnsupportedException. addListener and removeListener are synchronized, and
 * loadConfig must run before startScheduler so the delay is set.
 */
package webinterface.metrics;

import dropped.ApplicationService;
import dropped.ApplicationServiceProvider;
import dropped.ClientDroppedMetrics;
import snapshot.ClientSnapshot;
import dropped.DroppedMetricMaps;
import dropped.GroupDroppedMetrics;
import config.ConfigReader;
import component.Component2;
import writer.ClusterOperationUnsupportedException;
import app.webinterface.executor.WebinterfaceExecutor;
import webui.MainUI;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component2
public class LocalMetricsService implements DroppedMessageService {

    private static final Logger logger = LoggerFactory.getLogger(LocalMetricsService.class);
    /**
     * The push task is scheduled only while this list is non-empty.
     */
    private final CopyOnWriteArrayList<MetricsListener> listeners = new CopyOnWriteArrayList<>();
    private final ListeningScheduledExecutorService scheduler;
    private final ApplicationService metricsStore;
    private final ConfigReader configReader;
    /**
     * Keyed by the snapshot's node id; each push run replaces that entry, and listeners receive
     * this live map.
     */
    @VisibleForTesting final Map<String, ClientSnapshot> metricsByNode;
    @VisibleForTesting final LocalPushTask pushTask;
    private ScheduledFuture pushFuture;
    private long pushDelay;

    @Inject
    public LocalMetricsService(@WebinterfaceExecutor ListeningScheduledExecutorService scheduler, ApplicationServiceProvider applicationServiceProvider, ConfigReader configReader) {
        this.scheduler = scheduler;
        // The application service is fetched once here and used for every later read and reset.
        this.metricsStore = applicationServiceProvider.getApplicationService();
        this.configReader = configReader;
        this.pushTask = new LocalPushTask();
        this.metricsByNode = new TreeMap<>();
    }

    @PostConstruct
    public void loadConfig() {
        // Read once after injection; startScheduler depends on it.
        pushDelay = configReader.getLong("webinterface.local.dropped.message.total.metric.read.scheduler.delay");
    }

    //add a listener to listeners
    @Override
    public synchronized void addListener(@NotNull MetricsListener listener) {

        Preconditions.checkNotNull(listener, "A Callback must never be null");
        listeners.add(listener);

        // Start the scheduler if it is the only listener
        if (listeners.size() == 1) {
            // The first listener starts a fixed-delay schedule whose first run is immediate.
            startScheduler();
        }
        // Run immediately if not
        else {
            // The extra run fills the new listener now instead of after the next delay.
            scheduler.execute(pushTask);
        }
    }

    //remove the listener from listeners
    @Override
    public synchronized void removeListener(@NotNull MetricsListener listener) {

        Preconditions.checkNotNull(listener, "A Callback must never be null");
        listeners.remove(listener);

        //if there are no listeners cancel the future for clean termination
        if (listeners.isEmpty()) {
            // cancel(true) may interrupt a run in progress; the next addListener schedules a new
            // future.
            pushFuture.cancel(true);
        }
    }

    @Override
    public void startScheduler() {
        // The delay counts from the end of one run to the start of the next.
        this.pushFuture = scheduler.scheduleWithFixedDelay(pushTask, 0L, pushDelay, TimeUnit.MILLISECONDS);
    }

    //get dropped message metrics for the local node from the store
    private void storeLocalMetric() {
        final ClientSnapshot metric = metricsStore.getClientSnapshot();
        // put replaces the earlier snapshot stored for the same node id.
        metricsByNode.put(metric.getNodeId(), metric);
    }

    @Override
    public ClientSnapshot getLocalMetric() {
        // These cluster-only operations throw here; only ClusterMetricsService answers them.
        throw new ClusterOperationUnsupportedException("Cluster service method 'handleDroppedMessageMetricRequest' not implemented in single instance service");
    }

    @Override
    public ImmutableMap getClientMetrics() {
        throw new ClusterOperationUnsupportedException("Cluster service method 'handleDroppedMessageClientMetricRequest' not implemented in single instance service");
    }

    @Override
    public ImmutableMap getGroupMetrics() {
        throw new ClusterOperationUnsupportedException("Cluster service method 'handleDroppedMessageClientMetricRequest' not implemented in single instance service");
    }

    @Override
    public ListenableFuture<ClientSnapshot> requestMetric(@NotNull String nodeId) {
        throw new ClusterOperationUnsupportedException("Cluster service method 'requestDroppedMessageMetric' not implemented in single instance service");
    }

    @Override
    public ListenableFuture<DroppedMetricMaps> requestMaps(@NotNull String nodeId) {
        throw new ClusterOperationUnsupportedException("Cluster service method 'requestDroppedMessageMetricMapsResponse' not implemented in single instance service");
    }

    @Override
    public ListenableFuture<Void> refreshClientMetrics() {
        // Nothing to pull: each getMerged call reads the store afresh.
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> refreshNodeMetrics() {
        // Unlike the cluster service, a node refresh here resets this node's client and group
        // counters before completing.
        resetMetrics();
        return Futures.immediateFuture(null);
    }

    @Override
    public void resetMetrics() {
        metricsStore.resetClientMetrics();
        metricsStore.resetGroupMetrics();
    }

    @Override
    public Map<String, ClientDroppedMetrics> getMergedClientMetrics() {
        // Read from the store on every call, so no merge step is involved.
        return metricsStore.getClientMetrics();
    }

    @Override
    public Map<String, GroupDroppedMetrics> getMergedGroupMetrics() {
        return metricsStore.getGroupMetrics();
    }

    //to cleanly terminate the execution of the Task, remove the listeners that were closed
    private void removeClosedListeners() {
        List<MetricsListener> listenersToRemove = new ArrayList<>();
        for (MetricsListener listener : listeners) {
            UI ui = listener.getUi();
            if (ui == null || ui.isClosing()) {
                listenersToRemove.add(listener);
            } else {
                VaadinSession session = ui.getSession();
                // The UI state is read under the session lock because this runs on a scheduler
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
            // removeListener is synchronized on this same object; the lock is reentrant, and
            // removing the last listener cancels the schedule.
            removeListener(listener);
        }
    }

    //class that fulfils the local specific algorithm
    @VisibleForTesting
    class LocalPushTask implements Runnable {

        @Override
        public void run() {
            try{
                // The snapshot is stored before the listeners are checked, so a round that finds
                // every listener closed still updates the map.
                storeLocalMetric();
                removeClosedListeners();
                if (listeners.isEmpty()) {
                    return;
                }

                for (MetricsListener listener : listeners) {
                    listener.onMetricsUpdate(metricsByNode);
                }
            } catch (Exception e) {
                // Catching here keeps the fixed-delay schedule alive, since a scheduled run that
                // throws stops all later executions.
                logger.debug("Exception thrown at local PushMetricsTask: ", e);
            }
        }
    }
}
