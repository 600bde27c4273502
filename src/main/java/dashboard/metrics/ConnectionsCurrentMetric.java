/*
 * Reports the current overall connection count by asking the metric service for its gauge and
 * turning the result into an Integer.
 */
package dashboard.metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.metrics.HiveMQMetrics;
import com.hivemq.spi.services.AsyncMetricService;

import component.Component2;

import dashboard.callbacks.IntegerGaugeCallback;

import javax.inject.Inject;

@Component2
public class ConnectionsCurrentMetric implements MetricCollector<Integer> {

    private final AsyncMetricService metricService;

    @Inject
    public ConnectionsCurrentMetric(AsyncMetricService service) {
        this.metricService = service;
    }

    @Override
    public ListenableFuture<Integer> collect() {
        final SettableFuture<Integer> result = SettableFuture.create();
        // Each collect starts a new lookup. The returned future completes only when
        // IntegerGaugeCallback sets it from the lookup's outcome, so callers may receive it
        // unfinished.
        Futures.addCallback(
                metricService.getHiveMQMetric(HiveMQMetrics.CONNECTIONS_OVERALL_CURRENT),
                new IntegerGaugeCallback(result));
        return result;
    }
}
