package counters;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Counts the periodic cluster pings that have been sent and not yet answered, as the metric
 * "broker.cluster.ping.pending".
 */
@Singleton
public class RequestCounter {

    private final Counter pending;

    @Inject
    public RequestCounter(final MetricRegistry metricRegistry) {
        pending = metricRegistry.counter("broker.cluster.ping.pending");
    }

    public void requestSent() {
        pending.inc();
    }

    public void requestDone() {
        pending.dec();
    }
}
