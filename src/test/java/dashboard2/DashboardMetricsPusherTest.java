/*
 * Calls the pusher's connection limit check directly, with two nodes' statistics put into its map
 * and a connection-limited licence. The attention log is read after each check, and the test
 * expects it to hold at most one connection-limit entry. That entry goes from none to a warning,
 * then to an error, and back to none as the connection counts rise and fall. It also stays empty
 * when the licence limit is zero. The numbers fit a check that sums each node's latest connection
 * count.
 */
package dashboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.license.License;
import app.license.type.LicenseType;

import dashboard.DashboardInjector;
import dashboard.model.AttentionEntry;
import dashboard.model.EventType;
import dashboard.model.NodeStatistics;
import dashboard.model.Severity;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DashboardMetricsPusherTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void connectionsOfAllNodesRaiseTheLimitWarningThenTheErrorAndClearThem() throws Exception {
        final DashboardMetricsPusher pusher = DashboardInjector.create(home.getRoot(), Collections.emptyMap())
                .getInstance(DashboardMetricsPusher.class);
        final NodeStatistics a = new NodeStatistics("a");
        final NodeStatistics b = new NodeStatistics("b");
        // The statistics go straight into the pusher's own map, so the check reads exactly these
        // two nodes.
        pusher.metricsByKey.put("a", a);
        pusher.metricsByKey.put("b", b);
        // From the steps below, the test takes 100 as the limit that raises the error and 80 as
        // the level that raises the warning.
        final License license = new License(LicenseType.CONNECTION_LIMITED, new License.Limits(100, 80, true),
                null, null, null, null, null, null, null, null, null);

        // 40 + 39 = 79 stays below 80, so no entry is logged.
        a.getConnections().put(1000L, 40L);
        b.getConnections().put(1000L, 39L);
        pusher.checkConnectionLimit(license);
        assertTrue(pusher.attentionLog.isEmpty());

        // Node b's latest count is now 40 and a's latest is still 40 from time 1000, so the sum of
        // 80 reaches the warning level.
        b.getConnections().put(2000L, 40L);
        pusher.checkConnectionLimit(license);
        assertEquals(1, pusher.attentionLog.size());
        assertEquals(Severity.WARN, pusher.attentionLog.get(0).getLevel());
        assertEquals(EventType.CONNECTION_LIMIT, pusher.attentionLog.get(0).getEventType());

        // 60 + 40 = 100 reaches the limit, and the error replaces the warning instead of being
        // added beside it.
        a.getConnections().put(2000L, 60L);
        pusher.checkConnectionLimit(license);
        assertEquals(1, pusher.attentionLog.size());
        final AttentionEntry error = pusher.attentionLog.get(0);
        assertEquals(Severity.ERROR, error.getLevel());
        assertEquals("You have reached your maximum connection limit for your license", error.getMessage());

        // 10 + 40 = 50 falls below both levels, so the entry is cleared.
        a.getConnections().put(3000L, 10L);
        pusher.checkConnectionLimit(license);
        assertTrue(pusher.attentionLog.isEmpty());

        a.getConnections().put(4000L, 1000L);
        // A limit of 0 logs nothing even at 1000 + 40 connections.
        pusher.checkConnectionLimit(new License(LicenseType.CONNECTION_LIMITED, new License.Limits(0, 0, true),
                null, null, null, null, null, null, null, null, null));
        assertTrue(pusher.attentionLog.isEmpty());
    }
}
