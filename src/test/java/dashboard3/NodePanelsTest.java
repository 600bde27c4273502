package dashboard3;

import static dashboard.DashboardInjector.await;
import static host.TestBroker.find;
import static host.TestBroker.shownLabels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.license.License;
import app.license.service.LicenseService;
import app.license.type.LicenseType;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;
import com.vaadin.ui.Component;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TabSheet;

import dashboard.DashboardInjector;
import dashboard.model.NodeStatistics;
import dashboard.model.StatsSource;

import host.BrokerMetrics;

import managed.ManagedService;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodePanelsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void licensePanelShowsTheNoLicenceStateAndTheConnectionBar() throws Exception {
        final Injector injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap());
        final License none = injector.getInstance(LicenseService.class).getActiveLicense();
        assertEquals(LicenseType.NONE, none.getLicenseType());

        final LicenseInfoView view = new LicenseInfoView(none, 18L);
        assertTrue(view.getStyleName().contains("eval"));
        assertTrue(shownLabels(view).contains("18 / 25"));
        assertTrue(shownLabels(view).contains("Evaluation license"));
        assertTrue(shownLabels(view).get(1).contains("evaluation license"));
        assertEquals("hmq-good-label", bar(view).getStyleName());

        view.updateLicense(none, 20L);
        assertEquals("hmq-warning-label", bar(view).getStyleName());
        view.updateLicense(none, 23L);
        assertEquals("hmq-error-label", bar(view).getStyleName());

        final License unlimited = new License(LicenseType.CONNECTION_LIMITED, new License.Limits(0, 0, true),
                DateTime.now().minusDays(10), DateTime.now().plusDays(100), DateTime.now().plusDays(50),
                "broker.lic", null, null, null, null, null);
        view.updateLicense(unlimited, 23L);
        assertFalse(view.getStyleName().contains("eval"));
        assertFalse(bar(view).isVisible());
        assertTrue(shownLabels(view).contains("23 / unlimited"));
        assertTrue(shownLabels(view).contains("valid, commercial license"));
        assertTrue(shownLabels(view).contains("broker.lic"));
        assertFalse(shownLabels(view).get(1).contains("evaluation license"));
    }

    @Test
    public void nodePanelShowsTheLocalNodeFromItsStatistics() throws Exception {
        final Injector injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap());
        injector.getInstance(BrokerMetrics.class).published("t", 7);
        final NodeStatistics statistics = injector.getInstance(ManagedService.class).getStatistics();
        await(() -> statistics.getStatsSource() != null && statistics.getStatsSource().getMqttMessagesIncomingTotal() == 7);
        final StatsSource local = statistics.getStatsSource();

        final NodeStatisticsView view = new NodeStatisticsView(ImmutableMap.of("node-a", local), "node-a");
        final TabSheet tabs = find(view, TabSheet.class).get(0);
        assertEquals(1, tabs.getComponentCount());
        assertEquals("node-a*", tabs.getTab(0).getCaption());
        assertTrue(shownLabels(view).contains("3.4.0"));
        assertTrue(shownLabels(view).contains("7"));
        // 7 PUBLISH packets of 2 + 2 + 1 bytes
        assertTrue(shownLabels(view).contains("35 B"));

        view.updateNodes(ImmutableMap.of("node-a", local, "node-b", local));
        assertEquals(2, tabs.getComponentCount());
        assertEquals("node-b", tabs.getTab(1).getCaption());
        view.updateNodes(ImmutableMap.of("node-a", local));
        assertEquals(1, tabs.getComponentCount());
    }

    private static ProgressBar bar(final Component root) {
        return find(root, ProgressBar.class).get(0);
    }
}
