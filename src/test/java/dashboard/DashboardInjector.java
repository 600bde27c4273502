package dashboard;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;

import host.TestBroker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
        values.putAll(settings);
        return new TestBroker(values, overrides).injector;
    }

    /** Waits up to five seconds for the condition. */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The component and all components inside it. */
    public static List<Component> components(final Component root) {
        final List<Component> all = new ArrayList<>();
        all.add(root);
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                all.addAll(components(child));
            }
        }
        return all;
    }

    /** The values of the labels inside the component that are shown (they and their parents visible). */
    public static List<String> shownLabels(final Component root) {
        final List<String> values = new ArrayList<>();
        for (final Component component : components(root)) {
            if (component instanceof Label && shown(component, root)) {
                values.add(((Label) component).getValue());
            }
        }
        return values;
    }

    private static boolean shown(final Component component, final Component root) {
        for (Component c = component; c != null; c = c == root ? null : c.getParent()) {
            if (!c.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
