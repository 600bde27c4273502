package host;

import app.webinterface.ProjectModule;
import app.webinterface.executor.ScheduledExecutorProvider;
import app.webinterface.executor.WebinterfaceExecutor;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import config.ConfigReader;

import dropped.ApplicationService;
import dropped.ApplicationServiceProvider;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertFalse;

/**
 * The project's modules with the host stand-in in a fresh data folder, its command shell and a few
 * lookups in Vaadin component trees.
 */
public class TestBroker {

    public final Injector injector;
    private final CommandShell shell;

    public TestBroker(final String... settings) throws Exception {
        final Map<String, String> config = new HashMap<>();
        config.put("broker.home", Files.createTempDirectory("broker").toString());
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        injector = Guice.createInjector(new HostModule(new ConfigReader(config)), new ProjectModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ListeningExecutorService.class).annotatedWith(WebinterfaceExecutor.class).toInstance(MoreExecutors.newDirectExecutorService());
                bind(ListeningScheduledExecutorService.class).annotatedWith(WebinterfaceExecutor.class).toProvider(ScheduledExecutorProvider.class).in(component.Component.class);
                bind(ApplicationService.class).toProvider(ApplicationServiceProvider.class);
            }
        });
        shell = new CommandShell(injector);
    }

    public String run(final String command) {
        final String answer = shell.execute(command);
        assertFalse(answer, answer.startsWith("error") || answer.startsWith("unknown"));
        return answer;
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

    public static Button button(final Component root, final String caption) {
        for (final Button button : find(root, Button.class)) {
            if (caption.equals(button.getCaption())) {
                return button;
            }
        }
        throw new AssertionError("no button " + caption);
    }
}
