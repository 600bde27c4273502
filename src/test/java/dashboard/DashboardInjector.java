/*
 * Builds a Guice injector through TestBroker with the broker home in the given folder, node id
 * "node-a" and 100 ms delays for the dashboard's metric writing and reading, the attention log
 * writing and the dropped-message total writing.
 */
package dashboard;

import com.google.inject.Injector;
import com.google.inject.Module;

import host.TestBroker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The injector as the program builds it ({@link TestBroker}) for node "node-a", with sampling and
 * pushing every 100 ms.
 */
public class DashboardInjector {

    public static Injector create(final File home, final Map<String, String> settings, final Module... overrides) throws Exception {
        final Map<String, String> values = new HashMap<>();
        values.put("broker.home", home.getPath());
        values.put("node.id", "node-a");
        values.put("webinterface.dashboard.metrics.write.delay", "100");
        values.put("webinterface.dashboard.metrics.read.delay", "100");
        values.put("webinterface.dashboard.attention_log.write.delay", "100");
        values.put("webinterface.local.dropped.message.total.metric.write.scheduler.delay", "100");
        // Caller settings go in after the defaults, so a caller's key replaces any default above.
        values.putAll(settings);
        return new TestBroker(values, overrides).injector;
    }
}
