/*
 * Opens the Plugins page of a test broker whose home is a temporary folder and checks what the
 * page shows first. With no plugins it is a message; with one jar it is a table row filled from
 * the jar manifest's implementation title, vendor and version. Both tests go through open, which
 * builds the broker, opens the page and waits for its content before handing back the first
 * component.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vaadin.data.Item;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import dashboard.TestUi;

import host.TestBroker;

import webui.MainUI;

import widgets.PluginTable;

import java.io.File;
import java.io.FileOutputStream;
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
        // With no plugins folder under the home, the first component is a label rather than the
        // table.
        final Label message = (Label) open();
        assertTrue(TestUi.locked(message.getUI(), message::getValue).startsWith("<p>No plugins installed.<p>"));
    }

    @Test
    public void thePluginsTheBrokerLoadedAreListedWithARowToSpare() throws Exception {
        final Manifest manifest = new Manifest();
        final Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, "Auth Plugin");
        attributes.put(Attributes.Name.IMPLEMENTATION_VENDOR, "ACME");
        attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, "1.2.0");
        // An empty jar holding only the manifest is enough; closing the stream writes the file
        // into the plugins folder under the home that open points the broker at.
        new JarOutputStream(new FileOutputStream(new File(home.newFolder("plugins"), "auth.jar")), manifest).close();

        final PluginTable table = (PluginTable) open();
        assertEquals(1, table.size());
        // There is one plugin but a page length of 2, so the table keeps one empty row beyond its
        // content.
        assertEquals(2, table.getPageLength());
        final Item auth = table.getItem(table.firstItemId());
        assertEquals("Auth Plugin", auth.getItemProperty("Name").getValue());
        assertEquals("ACME", auth.getItemProperty("Author").getValue());
        assertEquals("1.2.0", auth.getItemProperty("Version").getValue());
    }

    /** What the Plugins page shows first, once a browser has opened it and its content has loaded. */
    private Component open() throws Exception {
        // broker.home is set to the temporary folder's root, so the broker reads the plugins
        // folder the test created.
        final MainUI ui = TestUi.open(new TestBroker("broker.home", home.getRoot().getPath()).injector, "Plugins", true);
        final PluginsView view = (PluginsView) TestUi.view(ui);
        // The content layout is filled once it is attached; reading component 0 earlier could see
        // an empty layout.
        TestUi.await(ui, () -> view.getContentLayout().isAttached());
        return view.getContentLayout().getComponent(0);
    }
}
