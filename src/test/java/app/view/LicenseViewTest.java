package app.view;

import static dashboard.DashboardInjector.UI_EVENTS;
import static host.TestBroker.shownLabels;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.license.License;
import app.license.service.LicenseService;
import app.license.type.LicenseType;

import com.google.inject.Injector;
import com.vaadin.ui.Component;

import dashboard.DashboardInjector;

import host.BrokerMetrics;

import widgets.Notice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseViewTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void withoutLicenceTheActiveBlockShowsTheEvaluationNotice() throws Exception {
        final LicenseView view = DashboardInjector.create(home.getRoot(), Collections.emptyMap(), UI_EVENTS).getInstance(LicenseView.class);
        final Component content = view.loadContent().get();
        assertTrue(shownLabels(content).contains("Active License"));
        assertFalse(shownLabels(content).contains("Inactive Licenses"));
        assertFalse(shownLabels(content).contains("Connections:"));
        final Notice notice = view.getNotice();
        assertTrue(notice.isVisible());
        assertTrue(notice.getStyleName().contains("hmq-notice-warn"));
        assertTrue(notice.getMessageLabel().getValue().startsWith("No valid license file found. Using evaluation license, restricted to <font>25</font> connections."));
        assertTrue(notice.getMessageLabel().getValue().contains("mailTo:sales@vendor.example"));
    }

    @Test
    public void noticeFollowsConnectionsExpiryAndSupportThresholds() throws Exception {
        final TestLicenses licenses = new TestLicenses();
        final Injector injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap(), UI_EVENTS,
                binder -> binder.bind(LicenseService.class).toInstance(licenses));
        injector.getInstance(BrokerMetrics.class).connected();
        injector.getInstance(BrokerMetrics.class).connected();
        final DateTime now = DateTime.now();

        // thresholds are 30 days
        assertNotice(injector, licenses, license(now.minusDays(1), now.plusDays(100), 25, 2), "error", "You will reach your maximum connection limit soon. (<font>2</font> of <font>25</font>");
        assertNotice(injector, licenses, license(now.minusDays(1), now.plusDays(100), 2, 0), "error", "You have reached your maximum connection limit.");
        assertNotice(injector, licenses, license(now.minusDays(100), now.minusDays(1), 25, 0), "error", "This license is expired.");
        assertNotice(injector, licenses, license(now.minusDays(100), now.plusDays(10).plusHours(1), 25, 0), "warn", "This license will expire in <font>10</font> days.");
        assertNotice(injector, licenses, license(now.plusDays(1), now.plusDays(100), 25, 0), "error", "This license is not valid yet.");
        final License supportEnded = license(now.minusDays(1), now.plusDays(100), 25, 0, now.minusDays(1));
        assertNotice(injector, licenses, supportEnded, "error", "downgrade to a supported Brokerline version");
        assertNotice(injector, licenses, license(now.minusDays(1), now.plusDays(100), 25, 0, now.plusDays(20)), "warn", "software & support subscription soon");
        final License good = license(now.minusDays(1), now.plusDays(31), 25, 0, now.plusDays(31));
        assertFalse(show(injector, licenses, good).getNotice().isVisible());

        // inactive licences other than the active one, and invalid ones, are listed under their own heading
        licenses.inactive.add(good);
        assertFalse(shownLabels(show(injector, licenses, good).getContentLayout()).contains("Inactive Licenses"));
        licenses.invalid.add(supportEnded);
        final LicenseView view = show(injector, licenses, good);
        assertTrue(shownLabels(view.getContentLayout()).contains("Inactive Licenses"));
        assertTrue(view.getNotice().getMessageLabel().getValue().contains("downgrade"));
    }

    private static void assertNotice(final Injector injector, final TestLicenses licenses, final License license,
                                     final String status, final String message) throws Exception {
        final Notice notice = show(injector, licenses, license).getNotice();
        assertTrue(notice.isVisible());
        assertTrue(notice.getStyleName().contains("hmq-notice-" + status));
        assertTrue(notice.getMessageLabel().getValue(), notice.getMessageLabel().getValue().contains(message));
    }

    private static LicenseView show(final Injector injector, final TestLicenses licenses, final License license) throws Exception {
        licenses.active = license;
        final LicenseView view = injector.getInstance(LicenseView.class);
        view.loadContent().get();
        return view;
    }

    private static License license(final DateTime start, final DateTime end, final long limit, final long warning) {
        return license(start, end, limit, warning, end);
    }

    private static License license(final DateTime start, final DateTime end, final long limit, final long warning, final DateTime support) {
        return new License(LicenseType.CONNECTION_LIMITED, new License.Limits(limit, warning, false), start, end, support,
                "broker.lic", "ACME", "Jane", "jane@acme.example", "sales@vendor.example", "http://renew.example");
    }

    private static class TestLicenses implements LicenseService {

        private License active;
        private final List<License> inactive = new ArrayList<>();
        private final List<License> invalid = new ArrayList<>();

        @Override
        public License getActiveLicense() {
            return active;
        }

        @Override
        public List<License> getInactiveLicenses() {
            return inactive;
        }

        @Override
        public List<License> getInvalidLicenses() {
            return invalid;
        }
    }
}
