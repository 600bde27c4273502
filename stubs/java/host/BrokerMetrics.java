/* Stand-in for the broker host: the broker's own metrics in its MetricRegistry (the ones the dashboard collectors read), moved by the host's clients and messages. */
package host;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.spi.metrics.HiveMQMetrics;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

public class BrokerMetrics {

    private final AtomicInteger connections = new AtomicInteger();
    private volatile IntSupplier clusterNodes = () -> 1;
    private final Counter incoming;
    private final Counter outgoing;
    private final Meter bytesRead = new Meter();
    private final Meter bytesWritten = new Meter();

    public BrokerMetrics(final MetricRegistry registry) {
        registry.register(HiveMQMetrics.CONNECTIONS_OVERALL_CURRENT.name(), (Gauge<Number>) connections::get);
        registry.register(HiveMQMetrics.CLUSTER_NODE_COUNT.name(), (Gauge<Number>) () -> clusterNodes.getAsInt());
        incoming = registry.counter(HiveMQMetrics.INCOMING_MESSAGE_COUNT.name());
        outgoing = registry.counter(HiveMQMetrics.OUTGOING_MESSAGE_COUNT.name());
        registry.register(HiveMQMetrics.BYTES_READ_TOTAL.name(), (Gauge<Number>) bytesRead::getCount);
        registry.register(HiveMQMetrics.BYTES_WRITE_TOTAL.name(), (Gauge<Number>) bytesWritten::getCount);
        // bytes per second, averaged over the last minute
        registry.register(HiveMQMetrics.BYTES_READ_CURRENT.name(), (Gauge<Number>) () -> (long) bytesRead.getOneMinuteRate());
        registry.register(HiveMQMetrics.BYTES_WRITE_CURRENT.name(), (Gauge<Number>) () -> (long) bytesWritten.getOneMinuteRate());
    }

    /** A client has connected. */
    public void connected() {
        connections.incrementAndGet();
    }

    /** A client has disconnected. */
    public void disconnected() {
        connections.decrementAndGet();
    }

    /** Where the node count of the cluster this node is in comes from. */
    public void clusterNodes(final IntSupplier count) {
        clusterNodes = count;
    }

    /**
     * count PUBLISH messages without payload came in on the topic and went out once each.
     */
    public void published(final String topic, final int count) {
        // fixed header, topic length and topic
        final long size = 2 + 2 + topic.getBytes(StandardCharsets.UTF_8).length;
        incoming.inc(count);
        outgoing.inc(count);
        bytesRead.mark(count * size);
        bytesWritten.mark(count * size);
    }
}
