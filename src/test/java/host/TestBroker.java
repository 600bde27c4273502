package host;

import app.webinterface.WebInterfaceLauncher;
import app.webinterface.scope.UiScope;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import config.ConfigReader;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The program as its start builds it ({@link WebInterfaceLauncher}) over the host stand-in, in a
 * fresh data folder (unless "broker.home" is set) and with the web interface on a free port; its
 * command shell, and a few lookups and inputs in Vaadin component trees.
 */
public class TestBroker {

    public final Injector injector;
    private final CommandShell shell;

    public TestBroker(final String... settings) throws Exception {
        this(pairs(settings));
    }

    /** With the settings and the modules that override what the host hands in. */
    public TestBroker(final Map<String, String> settings, final Module... hostOverrides) throws Exception {
        final Map<String, String> config = new HashMap<>(settings);
        if (!config.containsKey("broker.home")) {
            config.put("broker.home", Files.createTempDirectory("broker").toString());
        }
        config.putIfAbsent("webinterface.default.port", "0");
        // The UI scope is one per JVM and each program numbers its UIs from 1: a new program starts
        // without the UIs of an earlier one.
        UiScope.getInstance().clearAll();
        injector = WebInterfaceLauncher.start(Modules.override(new HostModule(new ConfigReader(config))).with(hostOverrides));
        shell = new CommandShell(injector);
    }

    private static Map<String, String> pairs(final String... settings) {
        final Map<String, String> config = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        return config;
    }

    public String run(final String command) {
        final String answer = shell.execute(command);
        assertFalse(answer, answer.startsWith("error") || answer.startsWith("unknown"));
        return answer;
    }

    /** Waits up to ten seconds for the condition. */
    public static void awaitTrue(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static UI ui() {
        return new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }
        };
    }

    public static <T extends Component> List<T> find(final Component root, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** The label values and button captions under root, in layout order. */
    public static List<String> texts(final Component root) {
        final List<String> texts = new ArrayList<>();
        for (final Component c : find(root, Component.class)) {
            if (c instanceof Label) {
                texts.add(((Label) c).getValue());
            } else if (c instanceof Button) {
                texts.add(c.getCaption());
            }
        }
        return texts;
    }

    /** The values of the labels under root that are shown (they and their parents up to root visible). */
    public static List<String> shownLabels(final Component root) {
        final List<String> values = new ArrayList<>();
        for (final Label label : find(root, Label.class)) {
            if (shown(label, root)) {
                values.add(label.getValue());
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

    /** Sets the text and fires the field's text change listeners, as typing does. */
    public static void type(final TextField field, final String text) {
        field.setValue(text);
        for (final Object listener : field.getListeners(FieldEvents.TextChangeEvent.class)) {
            ((FieldEvents.TextChangeListener) listener).textChange(new FieldEvents.TextChangeEvent(field) {
                @Override
                public String getText() {
                    return text;
                }

                @Override
                public int getCursorPosition() {
                    return text.length();
                }
            });
        }
    }

    public static Button button(final Component root, final String caption) {
        for (final Button button : find(root, Button.class)) {
            if (caption.equals(button.getCaption())) {
                return button;
            }
        }
        throw new AssertionError("no button " + caption);
    }
}
