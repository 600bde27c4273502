/*
 * Merges one node's dropped message maps into the shared per-client and per-group maps when that
 * node's request completes, then completes its own future. Callbacks for several nodes can write
 * into the same ConcurrentHashMaps at the same time. Each key is therefore either inserted as the
 * first report or combined atomically with the value already stored. Combining builds a new metric
 * from two, summing counts and sizes and keeping the larger maximum and the smaller minimum
 * message size.
 */
package webinterface.metrics;

import dropped.ClientDroppedMetrics;
import dropped.DroppedMetricMaps;
import dropped.GroupDroppedMetrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsMergeCallback implements FutureCallback<DroppedMetricMaps>{

    private static final Logger logger = LoggerFactory.getLogger(MetricsMergeCallback.class);
    /**
     * Completed once per callback: with null on success or when there is nothing to merge, and
     * with the exception on failure.
     */
    private final SettableFuture<Void> future;
    private final ConcurrentHashMap<String, ClientDroppedMetrics> clientMetricsMap;
    private final ConcurrentHashMap<String, GroupDroppedMetrics> groupMetricsMap;

    MetricsMergeCallback(SettableFuture<Void> future,
                         ConcurrentHashMap<String, ClientDroppedMetrics> clientMetricsMap,
                         ConcurrentHashMap<String, GroupDroppedMetrics> groupMetricsMap) {
        this.future = future;
        this.clientMetricsMap = clientMetricsMap;
        this.groupMetricsMap = groupMetricsMap;
    }

    @Override
    public void onSuccess(@Nullable DroppedMetricMaps maps) {

        // A null result or two null maps means the node sent nothing to merge, as when the version
        // gate skipped it; the future still completes, so the round can finish.
        if (maps == null || (maps.getClientMetrics() == null && maps.getGroupMetrics() == null)) {
            future.set(null);
            return;
        }

        // Either map may be null on its own; each merge method skips a null map.
        mergeClientMetrics(maps.getClientMetrics());
        mergeGroupMetrics(maps.getGroupMetrics());
        future.set(null);
    }

    @Override
    public void onFailure(Throwable throwable) {
        // The failure is passed on, so an allAsList over all nodes fails too.
        future.setException(throwable);
    }

    private void mergeGroupMetrics(@Nullable ImmutableMap<String, GroupDroppedMetrics> groupMetrics) {
        if (groupMetrics != null) {
            for (Map.Entry<String, GroupDroppedMetrics> entry : groupMetrics.entrySet()) {
                String groupIdentifier = entry.getKey();
                // The first node to report a group stores its metric as is. Later nodes are
                // combined with the stored value, atomically, as nodes answer on different threads.
                if (groupMetricsMap.putIfAbsent(groupIdentifier, entry.getValue()) != null) {
                    // Example: stored client count 2 and reported 3 leave a new metric with 5
                    // under the key.
                    groupMetricsMap.merge(groupIdentifier, entry.getValue(), this::mergeGroupMetric);
                    logger.trace("Merged webinterface dropped messages shared group metric for group: " + groupIdentifier);
                }
            }
        }
    }

    private void mergeClientMetrics(@Nullable ImmutableMap<String, ClientDroppedMetrics> clientMetrics) {
        if (clientMetrics != null) {
            for (Map.Entry<String, ClientDroppedMetrics> entry : clientMetrics.entrySet()) {
                String clientIdentifier = entry.getKey();
                // The first node to report a client stores its metric as is. Later nodes are
                // combined with the stored value, atomically, as nodes answer on different threads.
                if (clientMetricsMap.putIfAbsent(clientIdentifier, entry.getValue()) != null) {
                    // Same insert-or-combine step as for groups, with mergeClientMetric as the
                    // combining function.
                    clientMetricsMap.merge(clientIdentifier, entry.getValue(), this::mergeClientMetric);
                    logger.trace("Merged webinterface dropped messages client metric for client: " + clientIdentifier);
                }
            }
        }
    }

    //sums the counters and keeps the largest maximum and smallest minimum
    private GroupDroppedMetrics mergeGroupMetric(GroupDroppedMetrics metric1, GroupDroppedMetrics metric2) {
        // Example: client counts 2 and 3, total sizes 100 and 50, amounts 5 and 2, maxima 40 and
        // 30 and minima 10 and 5 give 5, 150, 7, 40 and 5.
        GroupDroppedMetrics mergedMetric = new GroupDroppedMetrics();

        mergedMetric.setClientCount(metric1.getClientCount() + metric2.getClientCount());

        mergedMetric.setTotalSize(metric1.getTotalSize() + metric2.getTotalSize());

        mergedMetric.setAmount(metric1.getAmount() + metric2.getAmount());

        mergedMetric.setMaxMessageSize(metric1.getMaxMessageSize() > metric2.getMaxMessageSize() ? metric1.getMaxMessageSize() : metric2.getMaxMessageSize());

        mergedMetric.setMinMessageSize(metric1.getMinMessageSize() < metric2.getMinMessageSize() ? metric1.getMinMessageSize() : metric2.getMinMessageSize());

        return mergedMetric;
    }

    //sums the counters and keeps the largest maximum and smallest minimum
    private ClientDroppedMetrics mergeClientMetric(ClientDroppedMetrics metric1, ClientDroppedMetrics metric2) {

        // Seven counters are summed field by field; neither input is changed, and a new object is
        // returned.
        ClientDroppedMetrics mergedMetric = new ClientDroppedMetrics();

        mergedMetric.setTotalSize(metric1.getTotalSize() + metric2.getTotalSize());

        mergedMetric.setTotalAmount(metric1.getTotalAmount() + metric2.getTotalAmount());

        mergedMetric.setReconnectQos1Amount(metric1.getReconnectQos1Amount() + metric2.getReconnectQos1Amount());

        mergedMetric.setTaskQos1Amount(metric1.getTaskQos1Amount() + metric2.getTaskQos1Amount());

        mergedMetric.setReconnectQos2Amount(metric1.getReconnectQos2Amount() + metric2.getReconnectQos2Amount());

        mergedMetric.setTaskQos2Amount(metric1.getTaskQos2Amount() + metric2.getTaskQos2Amount());

        mergedMetric.setTaskTotalAmount(metric1.getTaskTotalAmount() + metric2.getTaskTotalAmount());

        mergedMetric.setMaxMessageSize(metric1.getMaxMessageSize() > metric2.getMaxMessageSize() ? metric1.getMaxMessageSize() : metric2.getMaxMessageSize());

        mergedMetric.setMinMessageSize(metric1.getMinMessageSize() < metric2.getMinMessageSize() ? metric1.getMinMessageSize() : metric2.getMinMessageSize());

        return mergedMetric;
    }
}
