/*
 * Reports the incoming message count as a NodeSample, fetched from the metric service's gauge on
 * each collect.
 */
package dashboard.metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.metrics.HiveMQMetrics;
import com.hivemq.spi.services.AsyncMetricService;

import component.Component2;

import dashboard.callbacks.NodeSampleCallback;
import dashboard.model.NodeSample;

import javax.inject.Inject;

@Component2
public class IncomingMessageCountMetric implements MetricCollector<NodeSample> {

    private final AsyncMetricService metricService;

    @Inject
    public IncomingMessageCountMetric(AsyncMetricService service) {

        this.metricService = service;
    }

    @Override
    public ListenableFuture<NodeSample> collect() {

        final SettableFuture<NodeSample> result = SettableFuture.create();

        // NodeSampleCallback completes the result when the lookup finishes; until then, callers
        // hold an unfinished future, and a new lookup starts with every call.
        Futures.addCallback(
                metricService.getHiveMQMetric(HiveMQMetrics.INCOMING_MESSAGE_COUNT),
                new NodeSampleCallback(result));
        return result;
    }
}
