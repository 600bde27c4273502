package app.view;

import static dashboard.DashboardInjector.UI_EVENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.data.Item;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import dashboard.DashboardInjector;

import widgets.PluginTable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginsViewTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void withoutPluginsTheViewSaysSo() throws Exception {
        final PluginsView view = DashboardInjector.create(home.getRoot(), Collections.emptyMap(), UI_EVENTS).getInstance(PluginsView.class);
        view.loadContent().get();
        final Component message = view.getContentLayout().getComponent(0);
        assertEquals("hmq-content-plugin-label-noplugins", message.getId());
        assertTrue(((Label) message).getValue().startsWith("<p>No plugins installed.<p>"));
    }

    @Test
    public void thePluginsTheBrokerLoadedAreListedByTheirManifests() throws Exception {
        final File plugins = home.newFolder("plugins");
        jar(new File(plugins, "auth.jar"), "Auth Plugin", "ACME", "1.2.0");
        jar(new File(plugins, "bare.jar"), null, null, null);
        final PluginsView view = DashboardInjector.create(home.getRoot(), Collections.emptyMap(), UI_EVENTS).getInstance(PluginsView.class);
        view.loadContent().get();

        final PluginTable table = (PluginTable) view.getContentLayout().getComponent(0);
        assertEquals(2, table.size());
        assertEquals(3, table.getPageLength());
        final Item auth = table.getItem(table.firstItemId());
        assertEquals("Auth Plugin", auth.getItemProperty("Name").getValue());
        assertEquals("ACME", auth.getItemProperty("Author").getValue());
        assertEquals("1.2.0", auth.getItemProperty("Version").getValue());
        final Item bare = table.getItem(table.lastItemId());
        assertEquals("bare", bare.getItemProperty("Name").getValue());
        assertNull(bare.getItemProperty("Version").getValue());
    }

    private static void jar(final File file, final String title, final String vendor, final String version) throws Exception {
        final Manifest manifest = new Manifest();
        final Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (title != null) {
            attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, title);
            attributes.put(Attributes.Name.IMPLEMENTATION_VENDOR, vendor);
            attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        new JarOutputStream(new FileOutputStream(file), manifest).close();
    }
}
