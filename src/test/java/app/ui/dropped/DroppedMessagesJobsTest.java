package app.ui.dropped;

import static host.TestBroker.button;
import static host.TestBroker.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.EventDispatcher;
import app.util.PayloadHolder;
import app.web.ContentLoader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import cluster.ClusterNodes;

import config.ConfigReader;

import dashboard.TestUi;
import dashboard.metrics.DroppedMessagesCollector;
import dashboard.model.AttentionEntry;
import dashboard.model.EventType;

import dropped.ApplicationService;
import dropped.ApplicationServiceImpl;
import dropped.ApplicationServiceProvider;

import host.TestBroker;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

import webinterface.metrics.ClusterMetricsService;
import webinterface.metrics.LocalMetricsService;
import webinterface.metrics.MetricsListener;
import webinterface.metrics.MetricsServiceProvider;
import config.ClusterEnabledCheck;

import webui.MainUI;

import widgets.HeaderBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The dropped-messages jobs, from drops reported into the store to what the tab shows: the store,
 * the local service and the tab joined as the program joins them, in a UI with a session.
 */
public class DroppedMessagesJobsTest {

    private ListeningScheduledExecutorService scheduler;
    private ApplicationServiceImpl store;
    private LocalMetricsService service;
    private MainUI ui;
    @Rule
    public final ClusterNodes cluster = new ClusterNodes();

    @Before
    public void setUp() throws Exception {
        final ConfigReader config = new ConfigReader(ImmutableMap.of(
                "webinterface.local.dropped.message.total.metric.write.scheduler.delay", "10",
                "webinterface.local.dropped.message.total.metric.read.scheduler.delay", "20"));
        scheduler = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2));
        store = new ApplicationServiceImpl(config, () -> "node-1", scheduler);
        store.startWriting();
        service = new LocalMetricsService(scheduler, new ApplicationServiceProvider(store), config);
        service.loadConfig();

        ui = new MainUI(null, null, null, null, null);
        // Each test shows its tab in the UI through openTab.
        TestUi.attach(ui, null);
        // As entering a view does.
        ui.setWindowClosing(true);
    }

    @After
    public void tearDown() {
        scheduler.shutdownNow();
    }

    @Test
    public void theTabShowsTheDropsByReasonLiveAndHidesTheTotalsWithoutDrops() throws Exception {
        final ReasonChart reasons = new ReasonChart();
        final StackedDropChart stacked = new StackedDropChart();
        final DroppedMessagesTab tab = openTab(new EventDispatcher(), stacked, reasons);
        await(() -> tab.getContentLayout().isVisible());
        assertFalse(locked(reasons::isVisible));
        assertFalse(locked(() -> tab.createHeader().isVisible()));

        store.messageDropped("a", null, DropReason.CLIENT_NOT_CONNECTED, 10, 1);
        store.messageDropped("a", null, DropReason.CLIENT_NOT_CONNECTED, 10, 1);
        store.messageDropped("b", null, DropReason.CLIENT_NOT_CONNECTED, 10, 1);
        store.messageDropped("b", null, DropReason.INFLIGHT_QUEUE_FULL, 10, 1);
        await(() -> names(reasons).contains("Client not connected: 3 (75.0 %)"));
        assertTrue(names(reasons).contains("Inflight queue full: 1 (25.0 %)"));
        assertTrue(names(reasons).contains("Internal error: 0 (0.0 %)"));
        assertTrue(locked(reasons::isVisible));
        final List<DataSeriesItem> clientNotConnected = locked(() -> series(stacked, "Client not connected").getData());
        assertEquals(3L, clientNotConnected.get(clientNotConnected.size() - 1).getY());
    }

    @Test
    public void theTablesShowCountsAndSizesPerClientAndGroup() throws Exception {
        store.messageDropped("c1", "g", DropReason.CLIENT_NOT_CONNECTED, 100, 1);
        store.messageDropped("c1", "g", DropReason.INFLIGHT_QUEUE_FULL, 300, 2);
        store.messageDropped("c2", "g", DropReason.QOS_0_CHANNEL_NOT_WRITABLE, 50, 0);
        final DroppedMessagesTab tab = openTab(new EventDispatcher(), new StackedDropChart(), new ReasonChart());
        final ClientDetailPanel panel = find(tab.getContentLayout(), ClientDetailPanel.class).get(0);
        await(() -> panel.clientTable.size() == 2);

        assertEquals(ImmutableMap.builder().put("Client ID", "c1").put("Dropped", 2L).put("Total size (bytes)", 400L)
                .put("Max size", 300L).put("Min size", 100L).put("QoS 1 on reconnect", 1L).put("QoS 2 on reconnect", 0L)
                .put("QoS 1 while sending", 0L).put("QoS 2 while sending", 1L).put("All while sending", 1L).build(),
                row(panel.clientTable, "c1"));
        assertEquals(ImmutableMap.builder().put("Shared subscription group", "g").put("Clients", 2L).put("Dropped", 3L)
                .put("Total size (bytes)", 450L).put("Max size", 300L).put("Min size", 50L).build(), row(panel.groupTable, "g"));

        // Later drops show after a refresh.
        store.messageDropped("c3", null, DropReason.INTERNAL_ERROR, 1, 0);
        locked(() -> {
            panel.refreshButton.click();
            return null;
        });
        assertEquals(3, panel.clientTable.size());
    }

    @Test
    public void clearEmptiesTheData() throws Exception {
        store.messageDropped("c1", "g", DropReason.CLIENT_NOT_CONNECTED, 100, 1);
        final DroppedMessagesTab tab = openTab(new EventDispatcher(), new StackedDropChart(), new ReasonChart());
        final ClientDetailPanel panel = find(tab.getContentLayout(), ClientDetailPanel.class).get(0);
        await(() -> panel.clientTable.size() == 1);

        locked(() -> {
            panel.clearButton.click();
            assertEquals(1, ui.getWindows().size());
            button(ui.getWindows().iterator().next(), "Clear").click();
            return null;
        });
        assertTrue(store.getClientMetrics().isEmpty());
        assertTrue(store.getGroupMetrics().isEmpty());
        assertEquals(0, panel.clientTable.size());
        assertEquals(0, panel.groupTable.size());
        assertTrue(ui.getWindows().isEmpty());
    }

    @Test
    public void leavingTheTabRemovesItsListenerAndComingBackAddsItAgain() throws Exception {
        final EventDispatcher eventBus = new EventDispatcher();
        final ReasonChart left = new ReasonChart();
        final DroppedMessagesTab tab = openTab(eventBus, new StackedDropChart(), left);
        await(() -> tab.getContentLayout().isVisible());

        // The navigator posts the view that is left.
        eventBus.post(new PayloadHolder(tab));
        store.messageDropped("a", null, DropReason.INTERNAL_ERROR, 10, 0);
        Thread.sleep(200);
        assertFalse(locked(left::isVisible));

        // Coming back, the navigator makes a new tab.
        final ReasonChart back = new ReasonChart();
        openTab(eventBus, new StackedDropChart(), back);
        await(() -> back.isVisible());
        assertFalse(locked(left::isVisible));
    }

    @Test
    public void theDropCountsReachTheAttentionLog() throws Exception {
        final DroppedMessagesCollector collector = new DroppedMessagesCollector(store);
        store.messageDropped("a", null, DropReason.INTERNAL_ERROR, 10, 0);
        store.messageDropped("b", null, DropReason.QOS_0_QUEUE_NOT_EMPTY, 10, 0);
        store.messageDropped("b", null, DropReason.QOS_0_QUEUE_NOT_EMPTY, 10, 0);
        await(() -> store.getClientSnapshot().getQos0QueueDrops().containsValue(2L));

        final List<AttentionEntry> entries = collector.collect().get();
        assertEquals(2, entries.size());
        final Set<Long> timestamps = new HashSet<>();
        for (final AttentionEntry entry : entries) {
            assertEquals(EventType.DROPPED_MESSAGES, entry.getEventType());
            timestamps.add(entry.getTimestamp());
        }
        assertEquals(ImmutableSet.of(store.getTimestamp(DropReason.INTERNAL_ERROR), store.getTimestamp(DropReason.QOS_0_QUEUE_NOT_EMPTY)), timestamps);
        assertTrue(store.getTimestamp(DropReason.INTERNAL_ERROR) > 0);
    }

    @Test
    public void withTheClusterOnNodeAsTabShowsAndClearsTheDropsOfBothNodes() throws Exception {
        final String[] delays = {"webinterface.local.dropped.message.total.metric.write.scheduler.delay", "10",
                "webinterface.local.dropped.message.total.metric.read.scheduler.delay", "50"};
        final TestBroker a = cluster.start("A", delays);
        final TestBroker b = cluster.start("B", delays);
        cluster.awaitView();
        a.run("drop c internal_error 10");
        b.run("drop c client_not_connected 20 group=g qos=1");
        b.run("drop d client_not_connected 30 group=g qos=1");

        final MetricsServiceProvider provider = a.injector.getInstance(MetricsServiceProvider.class);
        assertTrue(provider.getService() instanceof ClusterMetricsService);
        final Set<String> nodes = new ConcurrentSkipListSet<>();
        provider.getService().addListener(new MetricsListener() {
            @Override
            public UI getUi() {
                return ui;
            }

            @Override
            public void onMetricsUpdate(final Map<String, ClientSnapshot> snapshotsByNode) {
                nodes.addAll(snapshotsByNode.keySet());
            }
        });
        final ReasonChart reasons = new ReasonChart();
        final DroppedMessagesTab tab = openTab(provider, new EventDispatcher(), new StackedDropChart(), reasons);
        await(() -> names(reasons).contains("Client not connected: 2 (66.7 %)") && names(reasons).contains("Internal error: 1 (33.3 %)"));
        assertEquals(ImmutableSet.of("A", "B"), nodes);

        // The first update with drops pulls and merges the client and group maps of both nodes.
        final ClientDetailPanel panel = find(tab.getContentLayout(), ClientDetailPanel.class).get(0);
        await(() -> panel.clientTable.size() == 2);
        assertEquals(ImmutableList.of("c", 2L, 30L, 20L, 10L, 1L, 0L, 0L, 0L, 1L), ImmutableList.copyOf(row(panel.clientTable, "c").values()));
        assertEquals(ImmutableList.of("g", 2L, 2L, 50L, 30L, 20L), ImmutableList.copyOf(row(panel.groupTable, "g").values()));

        locked(() -> {
            panel.clearButton.click();
            button(ui.getWindows().iterator().next(), "Clear").click();
            return null;
        });
        await(() -> ui.getWindows().isEmpty() && panel.clientTable.size() == 0);
        for (final TestBroker node : ImmutableList.of(a, b)) {
            assertTrue(node.injector.getInstance(ApplicationService.class).getClientMetrics().isEmpty());
            assertTrue(node.injector.getInstance(ApplicationService.class).getGroupMetrics().isEmpty());
        }
    }

    /**
     * What the navigator and the content loader do with the tab: show it in the UI and load its
     * content.
     */
    private DroppedMessagesTab openTab(final EventDispatcher eventBus, final StackedDropChart stacked, final ReasonChart reasons) throws Exception {
        return openTab(new MetricsServiceProvider(new ClusterEnabledCheck(new ConfigReader(ImmutableMap.of())), () -> service, () -> null),
                eventBus, stacked, reasons);
    }

    private DroppedMessagesTab openTab(final MetricsServiceProvider provider, final EventDispatcher eventBus, final StackedDropChart stacked,
                                       final ReasonChart reasons) throws Exception {
        final DroppedMessagesTab tab = new DroppedMessagesTab(new HeaderBar(), new ContentLoader(), eventBus,
                MoreExecutors.newDirectExecutorService(), stacked, reasons, provider);
        locked(() -> {
            ui.setContent(tab);
            return null;
        });
        tab.loadContent().get();
        return tab;
    }

    private <T> T locked(final Callable<T> read) throws Exception {
        return TestUi.locked(ui, read);
    }

    private void await(final Callable<Boolean> condition) throws Exception {
        TestUi.await(ui, condition);
    }

    private List<String> names(final ReasonChart chart) throws Exception {
        final List<String> names = new ArrayList<>();
        for (final DataSeriesItem item : locked(() -> ((DataSeries) chart.getConfiguration().getSeries().get(0)).getData())) {
            names.add(item.getName());
        }
        return names;
    }

    private static DataSeries series(final StackedDropChart chart, final String name) {
        for (final Object series : chart.getConfiguration().getSeries()) {
            if (((DataSeries) series).getName().equals(name)) {
                return (DataSeries) series;
            }
        }
        throw new AssertionError(name);
    }

    private static ImmutableMap<Object, Object> row(final Table table, final Object itemId) {
        final ImmutableMap.Builder<Object, Object> row = ImmutableMap.builder();
        for (final Object column : table.getContainerPropertyIds()) {
            row.put(column, table.getItem(itemId).getItemProperty(column).getValue());
        }
        return row.build();
    }
}
