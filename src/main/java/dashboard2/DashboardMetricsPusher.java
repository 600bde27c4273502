/*
 * Pushes node statistics, the active license and an attention log to registered dashboard
 * listeners on a fixed-delay schedule. The first listener starts the schedule, each later one
 * triggers an immediate extra push, and removing the last one cancels the schedule. Each run
 * refreshes this node's statistics, copies the stored attention log and drops listeners whose UI
 * is gone or whose window is closed. It then adds or clears connection-limit entries against the
 * license, sorts the log and hands the same map and list to every listener.
 */
package dashboard2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.collect.Lists;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import component.Component2;

import config.ConfigReader;

import dashboard.attention.AttentionStore;
import dashboard.attention.AttentionStoreProvider;
import dashboard.model.AttentionEntry;
import dashboard.model.EventType;
import dashboard.model.NodeStatistics;
import dashboard.model.Severity;

import app.webinterface.executor.WebinterfaceExecutor;

import app.license.License;
import app.license.service.LicenseService;

import managed.ManagedService;
import managed.ManagedServiceProvider;

import webui.MainUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import writer.ClusterOperationUnsupportedException;

/**
 * Class that handles the sending of node & metric information to registered clients.
 */
@Component2
public class DashboardMetricsPusher implements DashboardMetricsService {

    private final static Logger logger = LoggerFactory.getLogger(DashboardMetricsPusher.class);

    /**
     * Gap between push runs in milliseconds. It stays 0 until initialize reads it from
     * configuration, so scheduling relies on initialize having run.
     */
    private long readDelayMillis;
    @VisibleForTesting
    final Map<String, NodeStatistics> metricsByKey;
    @VisibleForTesting
    List<AttentionEntry> attentionLog = new ArrayList<>();

    /**
     * The most recently created limit entries, kept so they can be found and removed from the log;
     * each is null until first created.
     */
    private AttentionEntry connectionLimitError;
    private AttentionEntry connectionLimitWarning;

    private final CopyOnWriteArrayList<DataListener> callbacks = new CopyOnWriteArrayList<>();
    private final ListeningScheduledExecutorService executor;
    private final LicenseService metricsSnapshotProvider;
    private final ManagedService metricProvider;
    private final AttentionStore attentionStore;
    private final ConfigReader configuration;

    @VisibleForTesting
    final PushMetricsTask pushTask;
    private ScheduledFuture scheduledTask;

    @Inject
    public DashboardMetricsPusher(final @WebinterfaceExecutor ListeningScheduledExecutorService executor,
                                  final LicenseService metricsSnapshotProvider,
                                  final ManagedServiceProvider managedServiceProvider,
                                  final AttentionStoreProvider attentionStoreProvider,
                                  final ConfigReader configuration) {

        this.executor = executor;
        this.metricsSnapshotProvider = metricsSnapshotProvider;
        this.metricProvider = managedServiceProvider.getManagedService();
        this.attentionStore = attentionStoreProvider.getAttentionStore();
        this.configuration = configuration;

        this.pushTask = new PushMetricsTask();
        this.metricsByKey = new TreeMap<>();
    }

    @PostConstruct
    public void initialize() {
        this.readDelayMillis = configuration.getLong("webinterface.dashboard.metrics.read.delay");
    }

    @Override
    public synchronized void addCallback(final @NotNull DataListener callback) {
        Preconditions.checkNotNull(callback, "A Callback must never be null");

        callbacks.add(callback);

        // A size of 1 means this is the first listener, so the periodic schedule starts with an
        // immediate run. Otherwise the task runs once now, so the newcomer gets data without
        // waiting a full delay.
        if (callbacks.size() == 1) {
            startScheduling();
        } else {
            executor.execute(pushTask);
        }
    }

    @Override
    public synchronized void removeCallback(final @NotNull DataListener callback) {
        Preconditions.checkNotNull(callback, "A Callback must never be null");

        callbacks.remove(callback);

        // With no listeners left, the schedule is cancelled, interrupting any run in progress; the
        // next addCallback starts a new one.
        if (callbacks.isEmpty()) {
            scheduledTask.cancel(true);
        }
    }

    @Override
    public void startScheduling() {
        // Zero initial delay, then readDelayMillis between the end of one run and the start of the
        // next.
        scheduledTask = executor.scheduleWithFixedDelay(pushTask, 0, readDelayMillis, TimeUnit.MILLISECONDS);
    }

    private void collectMetrics() {
        final NodeStatistics statistics = metricProvider.getStatistics();

        metricsByKey.put(statistics.getNodeId(), statistics);
        final List<AttentionEntry> storedLog = attentionStore.getAttentionLog();
        // A null log, as from the empty store, becomes an empty list. Otherwise the log is copied,
        // so limit entries and sorting do not alter the store's list.
        attentionLog = storedLog == null ? new ArrayList<AttentionEntry>() : Lists.newArrayList(storedLog);
    }

    /*
     Methods below exist for interface consistency. They are only implemented by the cluster service.
     */
    @Override
    public NodeStatistics handleDashboardMetricRequest() {
        throw new ClusterOperationUnsupportedException("Cluster service method 'handleDashboardMetricRequest' not implemented in single instance service");
    }

    @Override
    public List<AttentionEntry> handleDashboardAttentionLogRequest() {
        throw new ClusterOperationUnsupportedException("Cluster service method 'handleDashboardAttentionLogRequest' not implemented in single instance service");
    }

    @Override
    public ListenableFuture<NodeStatistics> requestDashboardMetric(@NotNull String key) {
        throw new ClusterOperationUnsupportedException("Cluster service method 'requestDashboardMetric' not implemented in single instance service");
    }

    @Override
    public ListenableFuture<List> requestDashboardAttentionStore(@NotNull String key) {
        throw new ClusterOperationUnsupportedException("Cluster service method 'requestDashboardAttentionStore' not implemented in single instance service");
    }

    /**
     * Gathers the listeners to drop first, then removes each one through removeCallback, which
     * also cancels the schedule if none remain.
     */
    private void removeClosedCallbacks() {
        final List<DataListener> toRemove = new ArrayList<>();

        for (final DataListener callback : callbacks) {
            final UI ui = callback.getUI();
            if (ui == null || ui.isClosing()) {
                toRemove.add(callback);
            } else {
                final VaadinSession session = ui.getSession();
                // The window state is read under the UI's session lock; the unlock sits in finally
                // so an exception does not leave the session locked.
                session.lock();
                try {
                    // Casts to MainUI, so each listener's UI must be of that type.
                    if (!((MainUI) ui).isWindowOpen()) {
                        toRemove.add(callback);
                    }
                } finally {
                    session.unlock();
                }
            }
        }

        for (final DataListener callback : toRemove) {
            removeCallback(callback);
        }
    }

    @VisibleForTesting
    void checkConnectionLimit(final License license) {

        long connectionLimit = license.getLimits().getConnectionLimit();

        // With a limit of 0 or less, no count is made and both limit entries are cleared.
        if (connectionLimit > 0) {

            long warningLimit = license.getLimits().getWarningThreshold();
            long currentConnectionCount = 0;

            // Sums the latest connection count of each node; a node with no samples adds 0.
            for (final String key : metricsByKey.keySet()) {
                final Map.Entry<Long, Long> entry = metricsByKey.get(key).getConnections().lastEntry();

                currentConnectionCount += (entry == null) ? 0 : entry.getValue();
            }

            long currentTime = LocalDateTime.now(DateTimeZone.forID("CET")).toDateTime().getMillis();

            // Example: with a limit of 100 and a warning threshold of 80, node counts of 50 and 40
            // sum to 90, so the warning is added. A sum of 100 or more gives the error, and 79
            // clears both. A warning threshold of 0 or less disables the warning.
            if (currentConnectionCount >= connectionLimit) {
                addLimitReachedError(currentTime);
            } else if (warningLimit > 0 && currentConnectionCount >= warningLimit) {
                addLimitApproachingWarning(currentTime);
            } else {
                clearLimitMessages();
            }
        } else {
            clearLimitMessages();
        }
    }

    private void addLimitReachedError(final long currentTime) {

        // Error and warning exclude each other, so the warning is removed before the error is
        // considered.
        removeMessage(connectionLimitWarning);

        // A new error, stamped with the current time, is added only if the one created earlier is
        // not in the log; contains relies on AttentionEntry equality.
        if (!attentionLog.contains(connectionLimitError)) {
            connectionLimitError = new AttentionEntry(currentTime,
                    "You have reached your maximum connection limit for your license",
                    Severity.ERROR,
                    EventType.CONNECTION_LIMIT);

            attentionLog.add(connectionLimitError);
        }
    }

    private void addLimitApproachingWarning(final long currentTime) {

        // Mirror of the error case: drop the error, then add a warning if none is present.
        removeMessage(connectionLimitError);

        if (!attentionLog.contains(connectionLimitWarning)) {
            connectionLimitWarning = new AttentionEntry(currentTime,
                    "You will reach your maximum connection limit for your license soon",
                    Severity.WARN,
                    EventType.CONNECTION_LIMIT);

            attentionLog.add(connectionLimitWarning);
        }
    }

    private void clearLimitMessages() {

        removeMessage(connectionLimitWarning);
        removeMessage(connectionLimitError);
    }

    private void removeMessage(final AttentionEntry message) {

        // Null or absent entries are skipped; ArrayList.remove takes out only the first equal
        // entry.
        if (attentionLog.contains(message)) {
            attentionLog.remove(message);
        }
    }

    /**
     * One push run; any exception is logged so the scheduled task keeps running.
     */
    @VisibleForTesting
    class PushMetricsTask implements Runnable {

        @Override
        public void run() {
            try {
                collectMetrics();
                // Closed listeners are pruned after collecting but before the license lookup; with
                // none left, the run stops early.
                removeClosedCallbacks();
                if (callbacks.isEmpty()) {
                    return;
                }

                final License license = metricsSnapshotProvider.getActiveLicense();

                checkConnectionLimit(license);

                // Sorting uses AttentionEntry's natural order and comes after the limit entries
                // are added, so they are placed among the rest.
                Collections.sort(attentionLog);

                for (final DataListener callback: callbacks) {
                    // Every listener gets the same map and list objects, not copies.
                    callback.onDataUpdate(metricsByKey, license, attentionLog);
                }
            } catch (final Exception e) {
                // Swallowing the exception here matters, because one escaping a fixed-delay task
                // would stop all later pushes.
                logger.error("Exception thrown at local PushMetricsTask: ", e);
            }
        }
    }
}
