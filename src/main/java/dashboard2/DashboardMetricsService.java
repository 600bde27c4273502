package dashboard2;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import dashboard.model.AttentionEntry;
import dashboard.model.NodeStatistics;

import java.util.List;

/**
 * Pushes the dashboard data to the registered listeners. The request and handle methods serve the
 * cluster, where each node answers for its own statistics and attention log.
 */
public interface DashboardMetricsService {

    /** Registers the listener; the first one starts the scheduling. */
    void addCallback(@NotNull DataListener callback);

    /** Removes the listener; the last one stops the scheduling. */
    void removeCallback(@NotNull DataListener callback);

    void startScheduling();

    NodeStatistics handleDashboardMetricRequest();

    List<AttentionEntry> handleDashboardAttentionLogRequest();

    ListenableFuture<NodeStatistics> requestDashboardMetric(@NotNull String key);

    ListenableFuture<List> requestDashboardAttentionStore(@NotNull String key);
}
