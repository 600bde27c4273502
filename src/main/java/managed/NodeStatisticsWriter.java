/*
 * Keeps this node's dashboard statistics. initialize builds the statistics object, reads the
 * sampling delay and the retention span, and schedules writeStatistics on the web interface
 * executor. Each run collects every metric, writes one sample per series under a shared rounded
 * timestamp, trims old entries through put, and replaces the summary stats source. getStatistics
 * hands out the same live object that the writer keeps updating.
 */
package managed;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.spi.config.SystemInformation;

import component.Component2;

import config.ConfigReader;
import config.InstanceIdentity;

import dashboard.metrics.ByteCountersMetric;
import dashboard.metrics.ClusterNodeCountMetric;
import dashboard.metrics.ConnectionsCurrentMetric;
import dashboard.metrics.DiskSpaceMetric;
import dashboard.metrics.IncomingMessageCountMetric;
import dashboard.metrics.MemoryMetric;
import dashboard.metrics.OutgoingMessageCountMetric;
import dashboard.metrics.StaticZeroMetric;
import dashboard.model.NodeSample;
import dashboard.model.NodeStatistics;
import dashboard.model.StatsSource;

import app.webinterface.executor.WebinterfaceExecutor;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples the metric collectors every webinterface.dashboard.metrics.write.delay into this node's
 * time series. Sample times are whole multiples of the delay, so the series of all nodes share
 * their keys. Samples older than the full graph's span are dropped.
 */
@Component2
public class NodeStatisticsWriter implements ManagedService {

    private final static Logger logger = LoggerFactory.getLogger(NodeStatisticsWriter.class);

    private final ListeningScheduledExecutorService executor;
    private final ConfigReader configuration;
    private final InstanceIdentity instanceIdentity;
    private final SystemInformation systemInformation;
    private final ConnectionsCurrentMetric connectionsMetric;
    private final IncomingMessageCountMetric incomingMetric;
    private final OutgoingMessageCountMetric outgoingMetric;
    private final ClusterNodeCountMetric clusterNodeCountMetric;
    private final ByteCountersMetric byteCountersMetric;
    private final DiskSpaceMetric diskSpaceMetric;
    private final MemoryMetric memoryMetric;
    private final StaticZeroMetric zeroMetric;

    /**
     * Created in initialize; getStatistics returns null until that has run.
     */
    private NodeStatistics statistics;
    /**
     * Milliseconds between runs, and the grid that timestamps are rounded to. It must be positive:
     * scheduling rejects a delay of zero, and the rounding divides by it.
     */
    private long writeDelay;
    /**
     * Compared with millisecond timestamps, so it is read as milliseconds. For example, a plot
     * count of 60 and an interval of 60000 keep one hour, which is 3,600,000.
     */
    private long retention;
    private String hostname;

    @Inject
    public NodeStatisticsWriter(@WebinterfaceExecutor final ListeningScheduledExecutorService executor,
                                final ConfigReader configuration,
                                final InstanceIdentity instanceIdentity,
                                final SystemInformation systemInformation,
                                final ConnectionsCurrentMetric connectionsMetric,
                                final IncomingMessageCountMetric incomingMetric,
                                final OutgoingMessageCountMetric outgoingMetric,
                                final ClusterNodeCountMetric clusterNodeCountMetric,
                                final ByteCountersMetric byteCountersMetric,
                                final DiskSpaceMetric diskSpaceMetric,
                                final MemoryMetric memoryMetric,
                                final StaticZeroMetric zeroMetric) {
        this.executor = executor;
        this.configuration = configuration;
        this.instanceIdentity = instanceIdentity;
        this.systemInformation = systemInformation;
        this.connectionsMetric = connectionsMetric;
        this.incomingMetric = incomingMetric;
        this.outgoingMetric = outgoingMetric;
        this.clusterNodeCountMetric = clusterNodeCountMetric;
        this.byteCountersMetric = byteCountersMetric;
        this.diskSpaceMetric = diskSpaceMetric;
        this.memoryMetric = memoryMetric;
        this.zeroMetric = zeroMetric;
    }

    @PostConstruct
    public void initialize() {
        statistics = new NodeStatistics(instanceIdentity.getNodeId());
        writeDelay = configuration.getLong("webinterface.dashboard.metrics.write.delay");
        retention = configuration.getLong("webinterface.dashboard.full_graph.plot_count_max")
                * configuration.getLong("webinterface.dashboard.full_graph.plot_interval");
        // Any failure of the host lookup falls back to "unknown", so scheduling still happens.
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (final Exception e) {
            hostname = "unknown";
        }

        // Starts at once. Each later run begins writeDelay after the previous one ends, so runs
        // drift, and the rounding puts them back on the grid.
        executor.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        // An exception escaping a fixed-delay task would cancel all later runs, so
                        // each failure is logged at debug level and sampling continues.
                        try {
                            writeStatistics();
                        } catch (final Exception e) {
                            logger.debug("Exception thrown while writing the dashboard statistics: ", e);
                        }
                    }
                },
                0, writeDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public NodeStatistics getStatistics() {
        return statistics;
    }

    @VisibleForTesting
    void writeStatistics() {
        // Rounds down to a multiple of the delay. With 5000 and a clock of 1,234,567 this gives
        // 246 * 5000 = 1,230,000. Two runs in the same slot overwrite the same key.
        final long timestamp = (System.currentTimeMillis() / writeDelay) * writeDelay;

        // Each getUnchecked blocks until its metric is collected and throws unchecked on failure,
        // which ends the run; series already written by then keep their new sample.
        final NodeSample incoming = Futures.getUnchecked(incomingMetric.collect());
        final NodeSample outgoing = Futures.getUnchecked(outgoingMetric.collect());
        // Subscriptions, retained messages and queued messages all take this one zero value, and
        // so does the first stats source field.
        final long zero = Futures.getUnchecked(zeroMetric.collect());

        put(statistics.getConnections(), timestamp, (long) Futures.getUnchecked(connectionsMetric.collect()));
        put(statistics.getIncomingMessages(), timestamp, incoming);
        put(statistics.getOutgoingMessages(), timestamp, outgoing);
        put(statistics.getSubscriptions(), timestamp, zero);
        put(statistics.getRetainedMessages(), timestamp, zero);
        put(statistics.getQueuedMessages(), timestamp, zero);
        put(statistics.getClusterNodeCounts(), timestamp, (long) Futures.getUnchecked(clusterNodeCountMetric.collect()));

        // Replaced whole on each run. The start time is the JVM's, taken from the runtime bean.
        statistics.setStatsSource(new StatsSource((int) zero,
                Futures.getUnchecked(memoryMetric.collect()), memoryMetric.getMaxMemory(),
                Futures.getUnchecked(diskSpaceMetric.collect()), diskSpaceMetric.getTotalDiskSpace(),
                Futures.getUnchecked(byteCountersMetric.collect()),
                incoming.getMessageCount(), outgoing.getMessageCount(),
                systemInformation.getHiveMQVersion(), hostname,
                ManagementFactory.getRuntimeMXBean().getStartTime()));
    }

    /**
     * Adds the sample, then drops keys below timestamp minus retention; headMap excludes its
     * bound. With retention 3,600,000 and timestamp 5,000,000, keys under 1,400,000 are removed
     * and 1,400,000 stays.
     */
    private <V> void put(final ConcurrentSkipListMap<Long, V> series, final long timestamp, final V value) {
        series.put(timestamp, value);
        series.headMap(timestamp - retention).clear();
    }
}
