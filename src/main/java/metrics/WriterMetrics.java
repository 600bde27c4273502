/*
 * Names the single writer's timers and its no-slot counter in the shared metric registry. Each
 * accessor fetches its metric by name when called rather than holding it.
 */
package metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The time the single writer spends in each of its slots, and how often a worker picked none.
 */
@Singleton
public class WriterMetrics {

    /**
     * Every metric name begins with this prefix, e.g. broker.single-writer.attribute.time.
     */
    private static final String PREFIX = "broker.single-writer.";

    private final MetricRegistry metricRegistry;

    @Inject
    public WriterMetrics(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * The registry returns the timer already registered under the name, or registers a new one, so
     * repeated calls share one timer.
     */
    public Timer retainedMessageTimer() {
        return metricRegistry.timer(PREFIX + "retained-messages.time");
    }

    public Timer clientSessionTimer() {
        return metricRegistry.timer(PREFIX + "client-session.time");
    }

    public Timer subscriptionTimer() {
        return metricRegistry.timer(PREFIX + "subscriptions.time");
    }

    public Timer queuedMessagesTimer() {
        return metricRegistry.timer(PREFIX + "queued-messages.time");
    }

    public Timer outgoingMessageFlowTimer() {
        return metricRegistry.timer(PREFIX + "outgoing-message-flow.time");
    }

    public Timer requestEventBusTimer() {
        return metricRegistry.timer(PREFIX + "request-event-bus.time");
    }

    public Timer attributeTimer() {
        return metricRegistry.timer(PREFIX + "attribute.time");
    }

    public Timer clientGroupTimer() {
        return metricRegistry.timer(PREFIX + "client-group.time");
    }

    /**
     * The counter uses the same lookup; a name already taken by a metric of another type makes the
     * registry throw.
     */
    public Counter noSlotSelectedCounter() {
        return metricRegistry.counter(PREFIX + "no-slot-selected.count");
    }
}
