/*
 * Tests the dashboard view's data handling without a UI. Message counts become rates per second
 * between samples. The view sums each node's counts only up to the last timestamp every node has,
 * while the cluster node count is shown as it is. A stats tab has one series per node, and the
 * helpers turn a chart's data points into an ordered map of x to y.
 */
package dashboard3;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import config.ConfigReader;

import dashboard.model.NodeSample;
import dashboard.model.NodeStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.junit.Test;

public class DashboardViewTest {

    @Test
    public void incomingAndOutgoingCountsBecomeRatesPerSecond() {
        final DashboardView view = new DashboardView(new ConfigReader(Collections.<String, String>emptyMap()));
        final NodeStatistics node = new NodeStatistics("a");
        node.getIncomingMessages().put(10000L, new NodeSample(10000, 200));
        // One sample gives no interval to divide by, so its rate is 0.
        assertEquals(ImmutableMap.of(10000L, 0L), view.getNodeSamples(node, "MQTT Messages Incoming"));

        node.getIncomingMessages().put(15000L, new NodeSample(15000, 700));
        node.getIncomingMessages().put(20000L, new NodeSample(22000, 1400));
        // the first sample takes the rate of the second; rates use the samples' own times
        assertEquals(ImmutableMap.of(10000L, 100L, 15000L, 100L, 20000L, 100L), view.getNodeSamples(node, "MQTT Messages Incoming"));
        node.getOutgoingMessages().put(10000L, new NodeSample(10000, 0));
        node.getOutgoingMessages().put(12000L, new NodeSample(12000, 1));
        // A count of 1 over 2 s is 0.5 per second and comes out as 0 in a long map.
        assertEquals(ImmutableMap.of(10000L, 0L, 12000L, 0L), view.getNodeSamples(node, "MQTT Messages Outgoing"));
    }

    @Test
    public void tabsSumTheNodesUpToTheLastSampleEveryNodeHas() {
        final DashboardView view = new DashboardView(new ConfigReader(Collections.<String, String>emptyMap()));
        final NodeStatistics a = new NodeStatistics("a");
        final NodeStatistics b = new NodeStatistics("b");
        a.getConnections().putAll(ImmutableMap.of(10000L, 2L, 20000L, 3L, 30000L, 9L));
        b.getConnections().putAll(ImmutableMap.of(10000L, 1L, 20000L, 1L));
        final ConcurrentSkipListMap<Long, Long> clusterNodes = new ConcurrentSkipListMap<>(ImmutableMap.of(10000L, 2L, 20000L, 2L));
        // Builds the view's data with no view set, so only the statistics given here are used.
        view.setView(null);
        view.setNodeStatistics(ImmutableMap.of("a", a, "b", b));
        view.setClusterNodeCounts(clusterNodes);

        // Node b stops at 20000, so that is the last timestamp both nodes share, and a's 30000 is
        // left out.
        assertEquals(20000L, view.getLastTimestamp("Connections"));
        final VerticalLayout connections = view.createTab("Connections");
        assertEquals("4", ((Label) connections.getComponent(1)).getValue());
        // At 10000 the sum is 2 + 1 = 3 and at 20000 it is 3 + 1 = 4; the tab's value shows that
        // latest 4.
        assertEquals(ImmutableMap.of(10000L, 3L, 20000L, 4L), points((SparklineChart) connections.getComponent(2)));
        assertEquals(4L, (long) view.getCurrentConnections());

        // the cluster node count is not summed
        final VerticalLayout nodes = view.createTab("Cluster Nodes");
        // Each node reports the cluster size of 2, and the tab shows 2 rather than 4.
        assertEquals("2", ((Label) nodes.getComponent(1)).getValue());

        // a sample every node has reported counts; one only some have stays out
        b.getConnections().put(30000L, 5L);
        a.getConnections().put(40000L, 1L);
        // The statistics are set again so the stats tab is built from the new samples; 30000 is
        // now shared, while a's 40000 is not.
        view.setNodeStatistics(ImmutableMap.of("a", a, "b", b));
        final VerticalLayout stats = view.createStatsTab("Connections");
        final TimeSeriesChart chart = (TimeSeriesChart) stats.getComponent(1);
        final List<Map<Long, Long>> series = new ArrayList<>();
        for (final com.vaadin.addon.charts.model.Series s : chart.getConfiguration().getSeries()) {
            series.add(points((DataSeries) s));
        }
        // The series follow the order of the nodes given, a first and then b.
        assertEquals(ImmutableMap.of(10000L, 2L, 20000L, 3L, 30000L, 9L), series.get(0));
        assertEquals(ImmutableMap.of(10000L, 1L, 20000L, 1L, 30000L, 5L), series.get(1));
    }

    private static Map<Long, Long> points(final SparklineChart chart) {
        return points((DataSeries) chart.getConfiguration().getSeries().get(0));
    }

    private static Map<Long, Long> points(final DataSeries series) {
        // A LinkedHashMap keeps the chart's point order for building, though map equality in the
        // asserts ignores order.
        final Map<Long, Long> points = new java.util.LinkedHashMap<>();
        for (final DataSeriesItem item : series.getData()) {
            // The x and y values are cut to longs to compare with the seeded counts.
            points.put(item.getX().longValue(), item.getY().longValue());
        }
        return points;
    }
}
