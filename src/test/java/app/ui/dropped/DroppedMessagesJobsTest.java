/*
 * Exercises the dropped-messages tab against brokers whose "drop" command records dropped
 * messages. The tests cover the reason and stacked charts, the per-client and per-group tables
 * with refresh and clear, stopping updates once the tab is left, and merging the drops of two
 * cluster nodes. Every broker is started with the write and read scheduler delays in DELAYS.
 * open() stores the UI in a field that locked, await, navigateTo and clear all use, so it has to
 * run before any of them.
 */
package app.ui.dropped;

import static host.TestBroker.button;
import static host.TestBroker.find;
import static host.TestBroker.shownLabels;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.ui.Table;

import cluster.ClusterNodes;

import dashboard.TestUi;

import dropped.ApplicationService;

import host.TestBroker;

import webui.MainUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;

/**
 * The dropped-messages tab as the program's UI shows it at "#!DroppedMessages", with the drops the
 * host reports through its "drop" command.
 */
public class DroppedMessagesJobsTest {

    /**
     * Alternating property keys and values, passed as is to each broker.
     */
    private static final String[] DELAYS = {"webinterface.local.dropped.message.total.metric.write.scheduler.delay", "10",
            "webinterface.local.dropped.message.total.metric.read.scheduler.delay", "20"};

    @Rule
    public final ClusterNodes cluster = new ClusterNodes();
    /**
     * Set by open(); the helpers below read it, so each test calls open() first.
     */
    private MainUI ui;

    @Test
    public void theTabShowsTheDropsByReasonLiveAndHidesTheReasonsWithoutDrops() throws Exception {
        final TestBroker broker = new TestBroker(DELAYS);
        final DroppedMessagesTab tab = open(broker.injector);
        // Before any drop, neither the reason heading nor the refreshing message is shown.
        final List<String> shown = locked(() -> shownLabels(tab));
        assertFalse(shown.contains("Dropped message reasons"));
        assertFalse(shown.contains("Refreshing Dropped Message Data...."));

        broker.run("drop a client_not_connected 10");
        broker.run("drop b client_not_connected 10");
        broker.run("drop b inflight_queue_full 10");
        // Three drops in all: 2 of 3 for "client not connected" gives 66.7 %, and 1 of 3 for
        // "inflight queue full" gives 33.3 %. Internal error is listed with 0 (0.0 %).
        await(() -> names(tab).contains("Client not connected: 2 (66.7 %)"));
        assertTrue(locked(() -> names(tab).contains("Inflight queue full: 1 (33.3 %)") && names(tab).contains("Internal error: 0 (0.0 %)")
                && shownLabels(tab).contains("Dropped message reasons")));
        // The stacked chart's third series is "Client not connected".
        final List<DataSeriesItem> stacked = locked(() -> ((DataSeries) find(tab, StackedDropChart.class).get(0).getConfiguration()
                .getSeries().get(2)).getData());
        // The newest point of that series holds the current count of 2.
        assertEquals(2L, stacked.get(stacked.size() - 1).getY());
    }

    @Test
    public void theTablesShowTheDropsPerClientAndGroupAndRefresh() throws Exception {
        final TestBroker broker = new TestBroker(DELAYS);
        // Two drops for c1 and one for c2, all in group g.
        broker.run("drop c1 client_not_connected 100 group=g qos=1");
        broker.run("drop c1 inflight_queue_full 300 group=g qos=2");
        broker.run("drop c2 qos_0_channel_not_writable 50 group=g");
        final ClientDetailPanel panel = find(open(broker.injector), ClientDetailPanel.class).get(0);
        await(() -> panel.clientTable.size() == 2);
        // Values follow the table's column order; 400 is c1's 100 + 300.
        assertEquals(asList("c1", 2L, 400L, 300L, 100L, 1L, 0L, 0L, 1L, 1L), row(panel.clientTable, "c1"));
        // For group g, 450 is the 100 + 300 + 50 of the three drops.
        assertEquals(asList("g", 2L, 3L, 450L, 300L, 50L), row(panel.groupTable, "g"));

        broker.run("drop c3 internal_error 1");
        locked(() -> {
            panel.refreshButton.click();
            return null;
        });
        // Checked without waiting, so the refresh click must fill the table on its own.
        assertEquals(3, panel.clientTable.size());
    }

    @Test
    public void clearEmptiesTheTablesAndTheStore() throws Exception {
        final TestBroker broker = new TestBroker(DELAYS);
        broker.run("drop c1 client_not_connected 100 group=g qos=1");
        final ClientDetailPanel panel = find(open(broker.injector), ClientDetailPanel.class).get(0);
        await(() -> panel.clientTable.size() == 1);

        clear(panel);
        // Confirming closes the dialog and empties both tables.
        assertTrue(ui.getWindows().isEmpty());
        assertEquals(0, panel.clientTable.size() + panel.groupTable.size());
        // Clearing also empties the ApplicationService's client and group metrics, not only the
        // tables.
        assertStoreEmpty(broker);
    }

    @Test
    public void leavingTheTabStopsItsUpdatesAndComingBackStartsThemAgain() throws Exception {
        final TestBroker broker = new TestBroker(DELAYS);
        final DroppedMessagesTab left = open(broker.injector);
        // The drop happens while another view is shown.
        navigateTo("License");
        broker.run("drop a internal_error 10");

        navigateTo("DroppedMessages");
        final DroppedMessagesTab back = (DroppedMessagesTab) TestUi.view(ui);
        // Coming back builds a new tab instance rather than reusing the old one.
        assertNotSame(left, back);
        // The service updates all its listeners in one run, so the left tab would show the drop by now.
        await(() -> shownLabels(back).contains("Dropped message reasons"));
        assertFalse(locked(() -> shownLabels(left).contains("Dropped message reasons")));
    }

    @Test
    public void withTheClusterOnNodeAsTabShowsAndClearsTheDropsOfBothNodes() throws Exception {
        final TestBroker a = cluster.start("A", DELAYS);
        final TestBroker b = cluster.start("B", DELAYS);
        // Waits for the cluster view before any drops, so both nodes' data can be merged.
        cluster.awaitView();
        a.run("drop c internal_error 10");
        b.run("drop c client_not_connected 20 group=g qos=1");
        b.run("drop d client_not_connected 30 group=g qos=1");

        final DroppedMessagesTab tab = open(a.injector);
        // Two of the three drops, one per node, counted together as 2.
        await(() -> names(tab).contains("Client not connected: 2 (66.7 %)"));
        // The first update with drops pulls and merges the client and group maps of both nodes.
        final ClientDetailPanel panel = find(tab, ClientDetailPanel.class).get(0);
        await(() -> panel.clientTable.size() == 2);
        // Client c has one drop on each node; 30 is A's 10 + B's 20.
        assertEquals(asList("c", 2L, 30L, 20L, 10L, 1L, 0L, 0L, 0L, 1L), row(panel.clientTable, "c"));
        // Group g holds B's two drops; 50 is 20 + 30.
        assertEquals(asList("g", 2L, 2L, 50L, 30L, 20L), row(panel.groupTable, "g"));

        clear(panel);
        // In the cluster the clear is awaited rather than checked at once, and it must reach the
        // store of both nodes.
        await(() -> ui.getWindows().isEmpty() && panel.clientTable.size() == 0);
        assertStoreEmpty(a);
        assertStoreEmpty(b);
    }

    /** Opens the tab's page and waits until the tab shows its first update. */
    private DroppedMessagesTab open(final Injector injector) throws Exception {
        ui = TestUi.open(injector, "DroppedMessages", true);
        final DroppedMessagesTab tab = (DroppedMessagesTab) TestUi.view(ui);
        await(() -> shownLabels(tab).contains("Dropped messages by reason (stacked)"));
        return tab;
    }

    private void navigateTo(final String view) throws Exception {
        locked(() -> {
            ui.getNavigator().navigateTo(view);
            return null;
        });
    }

    private void clear(final ClientDetailPanel panel) throws Exception {
        locked(() -> {
            panel.clearButton.click();
            // Assumes the only open window is the confirmation dialog that clearButton opened.
            button(ui.getWindows().iterator().next(), "Clear").click();
            return null;
        });
    }

    private static void assertStoreEmpty(final TestBroker node) {
        final ApplicationService store = node.injector.getInstance(ApplicationService.class);
        assertTrue(store.getClientMetrics().isEmpty() && store.getGroupMetrics().isEmpty());
    }

    private <T> T locked(final Callable<T> read) throws Exception {
        return TestUi.locked(ui, read);
    }

    private void await(final Callable<Boolean> condition) throws Exception {
        TestUi.await(ui, condition);
    }

    private static List<String> names(final DroppedMessagesTab tab) {
        final List<String> names = new ArrayList<>();
        // Reads the point names of the reason chart's first series, e.g. "Client not connected: 2
        // (66.7 %)".
        for (final DataSeriesItem item : ((DataSeries) find(tab, ReasonChart.class).get(0).getConfiguration().getSeries().get(0)).getData()) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<Object> row(final Table table, final Object itemId) {
        final List<Object> row = new ArrayList<>();
        // Builds the row in getContainerPropertyIds() order, which the expected lists above
        // follow.
        for (final Object column : table.getContainerPropertyIds()) {
            row.add(table.getItem(itemId).getItemProperty(column).getValue());
        }
        return row;
    }
}
