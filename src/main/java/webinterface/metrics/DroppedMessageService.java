package webinterface.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import dropped.ClientDroppedMetrics;
import dropped.DroppedMetricMaps;
import dropped.GroupDroppedMetrics;

import snapshot.ClientSnapshot;

import java.util.Map;

/**
 * The dropped-message data of this node or of the whole cluster, for the analytics tab: pushes
 * snapshots to listeners and keeps the per-client and per-group maps.
 */
public interface DroppedMessageService {

    void addListener(MetricsListener listener);

    void removeListener(MetricsListener listener);

    void startScheduler();

    /** This node's snapshot, to answer another node. */
    ClientSnapshot getLocalMetric();

    /** This node's per-client map, to answer another node. */
    ImmutableMap<String, ClientDroppedMetrics> getClientMetrics();

    /** This node's per-group map, to answer another node. */
    ImmutableMap<String, GroupDroppedMetrics> getGroupMetrics();

    ListenableFuture<ClientSnapshot> requestMetric(String nodeId);

    ListenableFuture<DroppedMetricMaps> requestMaps(String nodeId);

    /** Pulls the per-client and per-group maps again. */
    ListenableFuture<Void> refreshClientMetrics();

    /** Resets the per-client and per-group maps of every node. */
    ListenableFuture<Void> refreshNodeMetrics();

    /** Resets this node's per-client and per-group maps. */
    void resetMetrics();

    Map<String, ClientDroppedMetrics> getMergedClientMetrics();

    Map<String, GroupDroppedMetrics> getMergedGroupMetrics();
}
