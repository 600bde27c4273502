/*
 * Checks the License page's notice for each license situation, using a LicenseService double that
 * returns whatever the test sets. Two connections are recorded in the broker metrics, and the
 * connection-limit notices compare that count with a license's limit and warning values. Each
 * show() sets the active license, opens a fresh UI on "License" and waits for the content. It
 * returns the visible labels plus the style names of visible notices, joined by newlines, which
 * assertNotice searches for a status style and a message.
 */
package app.view;

import static host.TestBroker.find;
import static host.TestBroker.shownLabels;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.license.License;
import app.license.service.LicenseService;
import app.license.type.LicenseType;

import com.google.inject.Injector;

import dashboard.TestUi;

import host.BrokerMetrics;
import host.TestBroker;

import webui.MainUI;

import widgets.Notice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class LicenseViewTest {

    /**
     * Bound into the injector in place of the real LicenseService, so the page reads its fields.
     */
    private final TestLicenses licenses = new TestLicenses();
    private Injector injector;

    @Test
    public void noticeFollowsTheLicenceTypeConnectionsExpiryAndSupportThresholds() throws Exception {
        injector = new TestBroker(Collections.emptyMap(), binder -> binder.bind(LicenseService.class).toInstance(licenses)).injector;
        // Two connections make the current count 2 for the limit checks below.
        injector.getInstance(BrokerMetrics.class).connected();
        injector.getInstance(BrokerMetrics.class).connected();
        final DateTime now = DateTime.now();

        // without a licence file the notice is all that is shown
        final License none = new License(LicenseType.NONE, new License.Limits(0, 0, false), null, null, null, null, null, null, null, null, null);
        // Returns the page so the absence of connection details can also be checked.
        assertFalse(assertNotice(none, "warn", "No valid license file found.").contains("Connections:"));
        // thresholds are 30 days
        assertNotice(license(now.minusDays(1), now.plusDays(100), 25, 2), "error", "You will reach your maximum connection limit soon. (<font>2</font> of <font>25</font>");
        // A limit of 2 equals the two connections, so the limit counts as reached.
        assertNotice(license(now.minusDays(1), now.plusDays(100), 2, 0), "error", "You have reached your maximum connection limit.");
        assertNotice(license(now.minusDays(100), now.minusDays(1), 25, 0), "error", "This license is expired.");
        // Ten days and one hour left lies inside the 30-day threshold and is shown as 10 days.
        assertNotice(license(now.minusDays(100), now.plusDays(10).plusHours(1), 25, 0), "warn", "This license will expire in <font>10</font> days.");
        assertNotice(license(now.plusDays(1), now.plusDays(100), 25, 0), "error", "This license is not valid yet.");
        final License supportEnded = license(now.minusDays(1), now.plusDays(100), 25, 0, now.minusDays(1));
        assertNotice(supportEnded, "error", "downgrade to a supported Brokerline version");
        // Support ending in 20 days lies inside the threshold, so it warns instead of failing.
        assertNotice(license(now.minusDays(1), now.plusDays(100), 25, 0, now.plusDays(20)), "warn", "software & support subscription soon");
        // Expiry and support end 31 days out are past the threshold, so no notice is shown and the
        // connection details appear.
        final License good = license(now.minusDays(1), now.plusDays(31), 25, 0, now.plusDays(31));
        final String goodPage = show(good);
        assertFalse(goodPage.contains("hmq-notice"));
        assertTrue(goodPage.contains("Connections:"));

        // inactive licences other than the active one, and invalid ones, are listed under their own heading
        licenses.inactive.add(good);
        assertFalse(show(good).contains("Inactive Licenses"));
        licenses.invalid.add(supportEnded);
        final String page = show(good);
        assertTrue(page.contains("Inactive Licenses"));
        // The invalid license is listed with its own support-ended message.
        assertTrue(page.contains("downgrade"));
    }

    private String assertNotice(final License license, final String status, final String message) throws Exception {
        final String page = show(license);
        assertTrue(page, page.contains("hmq-notice-" + status) && page.contains(message));
        return page;
    }

    /** The License page as a browser opens it: the labels it shows and the styles of the notices it shows, once loaded. */
    private String show(final License license) throws Exception {
        // Read by getActiveLicense on the next page open.
        licenses.active = license;
        final MainUI ui = TestUi.open(injector, "License", true);
        final LicenseView view = (LicenseView) TestUi.view(ui);
        TestUi.await(ui, () -> view.getContentLayout() != null && view.getContentLayout().isAttached());
        return TestUi.locked(ui, () -> {
            final List<String> shown = shownLabels(view.getContentLayout());
            for (final Notice notice : find(view.getContentLayout(), Notice.class)) {
                if (notice.isVisible()) {
                    shown.add(notice.getStyleName());
                }
            }
            return String.join("\n", shown);
        });
    }

    private static License license(final DateTime start, final DateTime end, final long limit, final long warning) {
        // Support is taken to end with the license itself.
        return license(start, end, limit, warning, end);
    }

    private static License license(final DateTime start, final DateTime end, final long limit, final long warning, final DateTime support) {
        // The trailing strings only fill the license's text fields; nothing asserts on them.
        return new License(LicenseType.CONNECTION_LIMITED, new License.Limits(limit, warning, false), start, end, support,
                "broker.lic", "ACME", "Jane", "jane@acme.example", "sales@vendor.example", "http://renew.example");
    }

    private static class TestLicenses implements LicenseService {

        /**
         * Null until show() sets it.
         */
        private License active;
        private final List<License> inactive = new ArrayList<>();
        private final List<License> invalid = new ArrayList<>();

        @Override
        public License getActiveLicense() {
            return active;
        }

        @Override
        public List<License> getInactiveLicenses() {
            // Returns the live lists, so items the test adds appear on the next page open.
            return inactive;
        }

        @Override
        public List<License> getInvalidLicenses() {
            return invalid;
        }
    }
}
