/*
 * Runs the served dashboard inside a test broker with a UI opened as if by a browser, then drives
 * broker metrics, dropped messages and navigation. It waits under the session lock for the pushed
 * updates to show up in the view. The helpers at the end find a tab's layout and value by position
 * in the content layout. They read every component while holding the UI's session lock, as the
 * view changes them from the pusher's thread. One test builds the licence panel alone, without a
 * UI.
 */
package dashboard3;

import static host.TestBroker.find;
import static host.TestBroker.shownLabels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.license.License;
import app.license.type.LicenseType;

import com.google.inject.Injector;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import dashboard.DashboardInjector;
import dashboard.TestUi;
import dashboard.model.NodeSample;
import dashboard.model.NodeStatistics;

import dropped.ApplicationService;

import host.BrokerMetrics;

import managed.ManagedService;

import snapshot.DropReason;

import webui.MainUI;
import webui.controls.ResetZoomButton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DashboardTest {

    /**
     * Tab titles in the order the content row is expected to show them.
     */
    private static final List<String> TABS = Arrays.asList("Connections", "MQTT Messages Incoming", "MQTT Messages Outgoing",
            "Subscriptions", "Retained Messages", "Queued Messages", "Cluster Nodes");

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The injector, UI and view are shared by the helpers; open() sets them, and a test may build
     * the injector first to seed history.
     */
    private Injector injector;
    private MainUI ui;
    private DashboardView2 view;

    @Test
    public void dashboardShowsSevenTabsAndPanelsThatFollowThePusher() throws Exception {
        open();
        final BrokerMetrics broker = injector.getInstance(BrokerMetrics.class);
        // Two connections should make the first tab show "2" once the pusher's 100 ms cycle has
        // run, so the test waits instead of reading at once.
        broker.connected();
        broker.connected();
        awaitLocked(() -> value(0).equals("2"));
        locked(() -> {
            // Component 0 of the content layout is the row of tabs; each tab holds its title
            // label, its value label and a sparkline, at positions 0, 1 and 2.
            final HorizontalLayout tabs = (HorizontalLayout) view.getContentLayout().getComponent(0);
            assertEquals(7, tabs.getComponentCount());
            for (int i = 0; i < 7; i++) {
                final VerticalLayout tab = (VerticalLayout) tabs.getComponent(i);
                assertEquals(TABS.get(i), ((Label) tab.getComponent(0)).getValue());
                assertTrue(tab.getComponent(2) instanceof SparklineChart);
            }
            // The incoming messages tab shows a rate per second rather than a count.
            assertTrue(value(1).endsWith(" / s"));
            // Only the one local node runs, so the cluster nodes tab shows "1".
            assertEquals("1", value(6));
            // Component 2 of the content layout is the bottom row; its first panel shows the two
            // connections as "2 / " and something after it.
            final HorizontalLayout bottom = (HorizontalLayout) view.getContentLayout().getComponent(2);
            assertTrue(shownLabels(bottom.getComponent(0)).stream().anyMatch(label -> label.startsWith("2 / ")));
            // The local node's tab caption carries a trailing asterisk.
            assertEquals("node-a*", find(bottom, TabSheet.class).get(0).getTab(0).getCaption());
            return null;
        });

        broker.connected();
        broker.published("a/b", 100);
        // The third connection and a published 100-byte message must both reach the view through
        // the same push cycle.
        awaitLocked(() -> value(0).equals("3") && shownLabels(view.getContentLayout().getComponent(2)).contains("100"));
    }

    @Test
    public void attentionLogShowsGettingStartedWithoutClientsElseTheDroppedMessagesLinkedToTheirPage() throws Exception {
        open();
        // With no client connected, the attention log shows the getting-started entry.
        awaitLocked(() -> logShows("Getting started"));
        final BrokerMetrics broker = injector.getInstance(BrokerMetrics.class);
        broker.connected();
        awaitLocked(() -> logShows("At the moment there are no special events which may require your attention."));

        // A drop for client "c" with no group should appear as a dropped-message entry in the log.
        injector.getInstance(ApplicationService.class).messageDropped("c", null, DropReason.OFFLINE_MESSAGE_QUEUE_FULL, 10, 1);
        awaitLocked(() -> logShows("Dropped Message by offline message queue full"));
        locked(() -> {
            final Link link = find(view.getAttentionLogView(), Link.class).get(0);
            // The entry links to the dropped messages page by its fragment and is styled as an
            // error.
            assertEquals("#!DroppedMessages", ((ExternalResource) link.getResource()).getURL());
            assertTrue(link.getParent().getStyleName().contains("error"));
            return null;
        });
        broker.disconnected();
        // With no clients left, getting started returns and the drop entry is no longer shown.
        awaitLocked(() -> logShows("Getting started") && !logShows("Dropped Message by offline message queue full"));
    }

    @Test
    public void licencePanelBarIsGoodUpTo75PercentAWarningUpTo90AndHiddenWithoutALimit() {
        // 75 used of a limit of 100 gets the good style, 90 the warning style and 91 the error
        // style.
        final LicenseInfoView panel = new LicenseInfoView(licence(100), 75L);
        final ProgressBar bar = find(panel, ProgressBar.class).get(0);
        assertEquals("hmq-good-label", bar.getStyleName());
        panel.updateLicense(licence(100), 90L);
        assertEquals("hmq-warning-label", bar.getStyleName());
        panel.updateLicense(licence(100), 91L);
        assertEquals("hmq-error-label", bar.getStyleName());
        // A limit of 0 hides the bar and shows the count as "91 / unlimited".
        panel.updateLicense(licence(0), 91L);
        assertFalse(bar.isVisible());
        assertTrue(shownLabels(panel).contains("91 / unlimited"));
    }

    @Test
    public void tabsSwitchTheGraphAndZoomResetAndLegendWorkAcrossCharts() throws Exception {
        // two minutes of history, one sample every 5 s
        injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap());
        final NodeStatistics local = injector.getInstance(ManagedService.class).getStatistics();
        // Rounds now down to a multiple of 5 s, so if it reads 1 000 003 200 the samples line up
        // on 1 000 000 000. The loop then writes t from now − 120000 to now − 10000, which is 23
        // points.
        final long now = (System.currentTimeMillis() / 5000) * 5000;
        for (long t = now - 120000; t < now - 5000; t += 5000) {
            for (final java.util.Map<Long, Long> series : Arrays.asList(local.getConnections(), local.getSubscriptions(),
                    local.getRetainedMessages(), local.getQueuedMessages(), local.getClusterNodeCounts())) {
                series.put(t, 1L);
            }
            // The message tabs take NodeSample values, so they are seeded apart from the plain
            // count series.
            local.getIncomingMessages().put(t, new NodeSample(t, 0));
            local.getOutgoingMessages().put(t, new NodeSample(t, 0));
        }
        // The history is written before open(), so the dashboard's first update already sees two
        // minutes of data.
        open();
        // the first update shows the content
        awaitLocked(() -> true);
        locked(() -> {
            final HorizontalLayout graph = view.getGraphLayout();
            // The graph layout starts out with the Connections tab's layout.
            assertSame(view.getTabLayout("Connections"), graph.getComponent(0));
            final VerticalLayout subscriptionsTab = tab(3);
            for (final Object listener : subscriptionsTab.getListeners(LayoutEvents.LayoutClickEvent.class)) {
                ((LayoutEvents.LayoutClickListener) listener).layoutClick(null);
            }
            assertSame(view.getTabLayout("Subscriptions"), graph.getComponent(0));
            // The attention log stays beside the chart whichever tab is chosen.
            assertSame(view.getAttentionLogView(), graph.getComponent(1));
            assertTrue(subscriptionsTab.getComponent(0).getStyleName().contains("hmq-dashboard-selected-tab"));
            assertFalse(tab(0).getComponent(0).getStyleName().contains("hmq-dashboard-selected-tab"));

            // In a tab layout the chart sits at position 1 and its zoom reset button at position
            // 2.
            final TimeSeriesChart connections = (TimeSeriesChart) view.getTabLayout("Connections").getComponent(1);
            final TimeSeriesChart queued = (TimeSeriesChart) view.getTabLayout("Queued Messages").getComponent(1);
            final ResetZoomButton queuedReset = (ResetZoomButton) view.getTabLayout("Queued Messages").getComponent(2);
            final double start = now - 60000;
            // a 5 s selection is widened to 30 s, on every chart
            connections.fireSelection(start, start + 5000);
            assertEquals(start, queued.getConfiguration().getxAxis().getMin().doubleValue(), 0);
            assertEquals(start + 30000, queued.getConfiguration().getxAxis().getMax().doubleValue(), 0);
            assertTrue(queuedReset.isVisible());
            // no zooming below 30 s
            queued.fireSelection(start, start + 10000);
            assertEquals(start + 30000, connections.getConfiguration().getxAxis().getMax().doubleValue(), 0);

            // Reset goes back to the full range: from the first seeded sample at now − 120000 to
            // the last point of the queued series.
            queuedReset.click();
            final DataSeries queuedSeries = (DataSeries) queued.getConfiguration().getSeries().get(0);
            assertEquals(now - 120000, connections.getConfiguration().getxAxis().getMin().longValue());
            assertEquals(queuedSeries.getData().get(queuedSeries.size() - 1).getX(), connections.getConfiguration().getxAxis().getMax());
            assertFalse(queuedReset.isVisible());

            // Each chart has a series per node named after the node; a legend click hides it and a
            // second click shows it again.
            final DataSeries nodeSeries = (DataSeries) connections.getConfiguration().getSeries().get(0);
            assertEquals("Node node-a", nodeSeries.getName());
            connections.fireLegendItemClick(nodeSeries);
            assertFalse(nodeSeries.isVisible());
            connections.fireLegendItemClick(nodeSeries);
            assertTrue(nodeSeries.isVisible());
            return null;
        });

        // leaving the dashboard takes its listener off the pusher
        final String connections = locked(() -> {
            ui.getNavigator().navigateTo("Plugins");
            return value(0);
        });
        injector.getInstance(BrokerMetrics.class).connected();
        // 500 ms gives the pusher about five 100 ms cycles, and the left view must not update in
        // any of them.
        Thread.sleep(500);
        assertEquals(connections, locked(() -> value(0)));
    }

    private void open() throws Exception {
        // Reuses an injector a test has already built and seeded with history.
        if (injector == null) {
            injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap());
        }
        // Opens the start page logged in, which should show the dashboard view.
        ui = TestUi.open(injector, "", true);
        view = (DashboardView2) TestUi.view(ui);
    }

    private static License licence(final long limit) {
        // A licence of no type whose first limit is the one the licence panel shows as its
        // maximum.
        return new License(LicenseType.NONE, new License.Limits(limit, 0, false), null, null, null, null, null, null, null, null, null);
    }

    private boolean logShows(final String text) {
        return shownLabels(view.getAttentionLogView()).contains(text);
    }

    private VerticalLayout tab(final int index) {
        return (VerticalLayout) ((HorizontalLayout) view.getContentLayout().getComponent(0)).getComponent(index);
    }

    /** The value shown on the tab. */
    private String value(final int index) {
        // Position 1 of a tab is its value label.
        return ((Label) tab(index).getComponent(1)).getValue();
    }

    private <T> T locked(final Callable<T> call) throws Exception {
        return TestUi.locked(ui, call);
    }

    private void awaitLocked(final Callable<Boolean> condition) throws Exception {
        // Checks that the content layout exists and is visible first, so conditions can use the
        // tabs without meeting a layout that has not been built yet.
        TestUi.await(ui, () -> view.getContentLayout() != null && view.getContentLayout().isVisible() && condition.call());
    }
}
