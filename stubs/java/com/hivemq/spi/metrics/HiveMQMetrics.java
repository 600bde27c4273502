/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;

/** The broker metrics the project reads or registers. */
public class HiveMQMetrics {

    public static final HiveMQMetric<Gauge<Number>> CONNECTIONS_OVERALL_CURRENT = HiveMQMetric.valueOf("broker.networking.connections.current", Gauge.class);
    public static final HiveMQMetric<Counter> INCOMING_MESSAGE_COUNT = HiveMQMetric.valueOf("broker.messages.incoming.total.count", Counter.class);
    public static final HiveMQMetric<Counter> OUTGOING_MESSAGE_COUNT = HiveMQMetric.valueOf("broker.messages.outgoing.total.count", Counter.class);
    public static final HiveMQMetric<Gauge<Number>> CLUSTER_NODE_COUNT = HiveMQMetric.valueOf("broker.cluster.nodes.count", Gauge.class);
    public static final HiveMQMetric<Gauge<Number>> BYTES_READ_CURRENT = HiveMQMetric.valueOf("broker.networking.bytes.read.current", Gauge.class);
    public static final HiveMQMetric<Gauge<Number>> BYTES_READ_TOTAL = HiveMQMetric.valueOf("broker.networking.bytes.read.total", Gauge.class);
    public static final HiveMQMetric<Gauge<Number>> BYTES_WRITE_CURRENT = HiveMQMetric.valueOf("broker.networking.bytes.write.current", Gauge.class);
    public static final HiveMQMetric<Gauge<Number>> BYTES_WRITE_TOTAL = HiveMQMetric.valueOf("broker.networking.bytes.write.total", Gauge.class);

    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_RETAINED_MESSAGE_TASKS = HiveMQMetric.valueOf("broker.single-writer.retained-messages.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_SUBSCRIPTION_TASKS = HiveMQMetric.valueOf("broker.single-writer.subscriptions.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_CLIENT_SESSION_TASKS = HiveMQMetric.valueOf("broker.single-writer.client-session.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_QUEUED_MESSAGES_TASKS = HiveMQMetric.valueOf("broker.single-writer.queued-messages.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_OUTGOING_MESSAGE_FLOW_TASKS = HiveMQMetric.valueOf("broker.single-writer.outgoing-message-flow.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_REQUEST_EVENT_BUS_TASKS = HiveMQMetric.valueOf("broker.single-writer.request-event-bus.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_ATTRIBUTE_TASKS = HiveMQMetric.valueOf("broker.single-writer.attribute.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_CLIENT_GROUP_TASKS = HiveMQMetric.valueOf("broker.single-writer.client-group.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_TOTAL_TASKS = HiveMQMetric.valueOf("broker.single-writer.total.tasks", Gauge.class);
    public static final HiveMQMetric<Gauge<Long>> SINGLE_WRITER_RUNNING_THREADS = HiveMQMetric.valueOf("broker.single-writer.running.threads", Gauge.class);
}
