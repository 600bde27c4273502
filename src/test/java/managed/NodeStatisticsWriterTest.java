/*
 * Starts a dashboard injector in a temporary home whose full graph holds 3 plots of 100 ms, raises
 * broker counters through BrokerMetrics, and waits until the node statistics sampled from them
 * catch up. Once they have, it checks that the sample keys sit on the plot interval, that samples
 * older than the graph span are gone, and that the stats source reports the message total and
 * plausible memory and disk figures.
 */
package managed;

import static host.TestBroker.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;

import dashboard.DashboardInjector;
import dashboard.model.NodeStatistics;
import dashboard.model.StatsSource;

import host.BrokerMetrics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeStatisticsWriterTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void samplesTheBrokerMetricsIntoTheNodeSeriesOnTheWriteDelay() throws Exception {
        // the full graph spans 3 x 100 ms, so older samples go
        final Injector injector = DashboardInjector.create(home.getRoot(), ImmutableMap.of(
                "webinterface.dashboard.full_graph.plot_count_max", "3", "webinterface.dashboard.full_graph.plot_interval", "100"));
        // The metrics and the statistics come from the same injector, so the samples read the
        // counters that the calls below raise.
        final BrokerMetrics broker = injector.getInstance(BrokerMetrics.class);
        final NodeStatistics statistics = injector.getInstance(ManagedService.class).getStatistics();
        assertEquals("node-a", statistics.getNodeId());

        broker.connected();
        broker.connected();
        broker.published("a/b", 3);
        // Waits for a first sample before reading it, since firstKey on an empty sorted map
        // throws.
        awaitTrue(() -> !statistics.getConnections().isEmpty());
        final long first = statistics.getConnections().firstKey();
        awaitTrue(() -> statistics.getConnections().lastKey() >= first + 600
                && statistics.getConnections().lastEntry().getValue() == 2
                && statistics.getIncomingMessages().lastEntry().getValue().getMessageCount() == 3);

        final long last = statistics.getConnections().lastKey();
        // Sample times are rounded to the 100 ms interval, e.g. 1700 rather than 1734.
        assertEquals(0, last % 100);
        // With 3 plots of 100 ms, only keys from last - 300 onward may remain.
        assertTrue(statistics.getConnections().firstKey() >= last - 300);
        assertEquals(3, statistics.getOutgoingMessages().lastEntry().getValue().getMessageCount());
        // A lone node counts itself as 1 cluster node, and with no subscribes there are 0
        // subscriptions.
        assertEquals(1L, (long) statistics.getClusterNodeCounts().lastEntry().getValue());
        assertEquals(0L, (long) statistics.getSubscriptions().lastEntry().getValue());

        final StatsSource source = statistics.getStatsSource();
        assertEquals(3, source.getMqttMessagesIncomingTotal());
        assertTrue(source.getMemoryUsed() > 0 && source.getMemoryUsed() <= source.getMemoryMax());
        assertTrue(source.getDiskUsed() > 0 && source.getDiskUsed() <= source.getDiskMax());
    }
}
