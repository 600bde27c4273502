/*
 * Reports how many cluster nodes there are. With clustering enabled it uses the metric service's
 * node-count gauge; otherwise it reports 1 right away.
 */
package dashboard.metrics;

import config.ClusterEnabledCheck;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.metrics.HiveMQMetrics;
import com.hivemq.spi.services.AsyncMetricService;

import component.Component2;

import dashboard.callbacks.IntegerGaugeCallback;

import javax.inject.Inject;

@Component2
public class ClusterNodeCountMetric implements MetricCollector<Integer> {

    private final AsyncMetricService metricService;
    private final ClusterEnabledCheck clusterEnabledCheck;

    @Inject
    public ClusterNodeCountMetric(AsyncMetricService metricService, ClusterEnabledCheck clusterEnabledCheck) {

        this.metricService = metricService;
        this.clusterEnabledCheck = clusterEnabledCheck;
    }

    @Override
    public ListenableFuture<Integer> collect() {

        final SettableFuture<Integer> result = SettableFuture.create();

        if (clusterEnabledCheck.isClusterEnabled()) {
            // With clustering on, the result completes only once the gauge lookup finishes,
            // through IntegerGaugeCallback.
            Futures.addCallback(
                    metricService.getHiveMQMetric(HiveMQMetrics.CLUSTER_NODE_COUNT),
                    new IntegerGaugeCallback(result));
        } else {
            // Without clustering, this node is counted as the only one, so the count is 1 and the
            // future is already done on return.
            result.set(1);
        }

        return result;
    }
}
