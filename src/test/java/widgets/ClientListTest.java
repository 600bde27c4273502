/*
 * Tests the clients list through ClientListModel and through the Clients page the navigator opens.
 * Setup connects 25 clients, disconnects two and wires the model to a layout before it takes a
 * snapshot, builds its widgets and fills the table; the tests then read rows, filters, sorting and
 * paging from that state. Other tests open ClientsView in a MainUI and click its refresh button
 * while the store is closed, its folder is replaced, or the disk-space limit cannot be met. The
 * last test runs ClientQuery on its own, checking its filter and sort rules on hand-made rows.
 */
package widgets;

import app.persistence.ClientConnection;
import app.persistence.ClientQuery;
import app.persistence.PersistenceConfig;
import app.persistence.SortOrder;
import app.view.ClientsView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.spi.config.SystemInformation;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import dashboard.TestUi;

import host.TestBroker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import startup.Loader;

import webui.MainUI;

import static host.TestBroker.button;
import static host.TestBroker.shownLabels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClientListTest {

    private TestBroker broker;
    private ClientListModel model;
    private VerticalLayout container;

    @Before
    public void setUp() throws Exception {
        broker = new TestBroker();
        for (int i = 0; i < 25; i++) {
            broker.run(String.format("connect client-%02d user=%s ip=10.0.0.%d clean=%s", i, i % 2 == 0 ? "even" : "Odd", i, i % 5 == 0));
        }
        broker.run("disconnect client-01");
        // client-05 has a clean session, so disconnecting it drops its session and 24 rows remain;
        // client-01 stays listed as a disconnected client.
        broker.run("disconnect client-05");
        model = broker.injector.getInstance(ClientListModel.class);
        // The label takes index 0, which is why the filter table the model adds is read at index 1
        // below.
        container = new VerticalLayout(new Label("top"));
        final UI ui = TestBroker.ui();
        ui.setContent(container);
        model.setView(container);
        model.setContainer(container);
        // The snapshot future must give true before the table is built from it.
        assertTrue(model.createSnapshot(true).get());
        model.build();
        model.updateTable();
    }

    @Test
    public void showsSnapshotOfTheSessionStore() throws Exception {
        final Table table = model.getTable();
        assertNotNull(model.getSnapshotTime());
        assertEquals("the clean session of client-05 ended", 24, model.getItemCount());
        assertEquals(ImmutableList.of("client-00", "client-01", "client-02"), column("ClientID").subList(0, 3));
        assertEquals("#!ClientDetail/Y2xpZW50LTAx", ((ExternalResource) ((Link) table.getItem("client-01").getItemProperty("ClientID").getValue()).getResource()).getURL());
        assertEquals("Odd", table.getItem("client-03").getItemProperty("Username").getValue());
        // Disconnected client-01 has no address and is styled red, while connected client-02 keeps
        // its IP and is styled green.
        assertEquals("a disconnected client has no address", null, table.getItem("client-01").getItemProperty("IP Address").getValue());
        assertEquals("10.0.0.2", table.getItem("client-02").getItemProperty("IP Address").getValue());
        assertEquals("red", table.getCellStyleGenerator().getStyle(table, "client-01", null));
        assertEquals("green", table.getCellStyleGenerator().getStyle(table, "client-02", null));
        // client-00 connected with a clean session, so its Clean Session label is not empty.
        assertFalse(((Label) table.getItem("client-00").getItemProperty("Clean Session").getValue()).getValue().isEmpty());
    }

    @Test
    public void clientsPageRefreshesItsSnapshot() throws Exception {
        final ClientsView view = open(broker);
        // a1 connects after the page took its snapshot, so it can only show up in the table once
        // the refresh has taken a new one.
        broker.run("connect a1");
        TestUi.locked(view.getUI(), () -> {
            button(view, " refresh snapshot").click();
            return null;
        });
        TestUi.await(view.getUI(), () -> view.getContentLayout().isVisible() && view.getSessionsTable().getTable().containsId("a1"));
    }

    @Test
    public void clientsPageComesBackWhenASnapshotFails() throws Exception {
        final ClientsView view = open(broker);
        // The store the Loader opens is closed at once, so the refresh below has to cope with a
        // failing snapshot and still show the page again with the table hidden.
        broker.injector.getInstance(Loader.class).load(broker.injector.getInstance(PersistenceConfig.class)).close();
        refresh(view);
        TestUi.await(view.getUI(), () -> shownAgain(view) && !view.getSessionsTable().getTable().isVisible());
        final File data = broker.injector.getInstance(SystemInformation.class).getDataFolder();
        // The data folder is moved away and replaced by a plain file of the same name; both the
        // open page and a newly opened one must still return to a refreshable state.
        assertTrue("the store folder is lost", data.renameTo(new File(data.getParentFile(), "lost")) && data.createNewFile());
        assertTrue(refresh(view));
        final ClientsView next = open(broker);
        assertTrue("after a failed first snapshot", refresh(next));
    }

    @Test
    public void clientsPageRefusesSnapshotsWithoutDiskSpace() throws Exception {
        // No disk can offer Long.MAX_VALUE bytes, so every snapshot is refused.
        final TestBroker full = new TestBroker("webinterface.clients.persistence.min.disk.space", String.valueOf(Long.MAX_VALUE));
        final ClientsView view = open(full);
        TestUi.locked(view.getUI(), () -> {
            assertTrue(shownLabels(view).contains("To view the available MQTT sessions, please refresh the snapshot"));
            button(view, " refresh snapshot").click();
            assertTrue(shownLabels(view).contains("Not enough disk space available to store temporary data about client information!"));
            // A refused snapshot leaves no table at all, while the store folder must still be a
            // directory afterwards.
            assertNull(view.getSessionsTable().getTable());
            return null;
        });
        assertTrue("the starter opens the store", full.injector.getInstance(PersistenceConfig.class).getFolder().isDirectory());
    }

    @Test
    public void filtersAndClearsFilters() {
        final Table filters = (Table) container.getComponent(1);
        final TextField clientId = (TextField) filters.getItem(0).getItemProperty("ClientID").getValue();
        // Worked filter: "T-0" matches client-00 to client-09 regardless of case, which is ten
        // clients less the dropped client-05, giving 9; Connected No then leaves only client-01.
        TestBroker.type(clientId, "T-0");
        assertEquals(9, model.getItemCount());
        ((ComboBox) filters.getItem(0).getItemProperty("Connected").getValue()).setValue("No");
        assertEquals(ImmutableList.of("client-01"), column("ClientID"));

        model.getTable().resetFilters();
        // Both the filter widgets and the model's own filter map are cleared, bringing back all 24
        // rows.
        model.setFilters(new HashMap<>());
        assertEquals(24, model.getItemCount());
        ((ComboBox) filters.getItem(0).getItemProperty("Clean Session").getValue()).setValue("Yes");
        // Clean clients left are client-00, -10, -15 and -20, so 4 rows, and the cleared "T-0"
        // text does not come back.
        assertEquals("cleared text filters stay cleared", 4, model.getItemCount());
        ((ComboBox) filters.getItem(0).getItemProperty("Clean Session").getValue()).setValue(null);
        assertEquals("a cleared filter filters nothing", 24, model.getItemCount());
    }

    @Test
    public void sortsByClickedColumn() throws Exception {
        final Table table = model.getTable();
        // The first header click listener of the table is taken as its sorter.
        final Table.HeaderClickListener sorter = (Table.HeaderClickListener) table.getListeners(Table.HeaderClickEvent.class).iterator().next();
        // Waits past the 500 ms within which a new header click is dropped.
        Thread.sleep(510);
        sorter.headerClick(new Table.HeaderClickEvent(table, "IP Address", null));
        assertEquals(ImmutableList.of("null", "10.0.0.0", "10.0.0.10"), column("IP Address").subList(0, 3));
        Thread.sleep(510);
        sorter.headerClick(new Table.HeaderClickEvent(table, "IP Address", null));
        assertEquals(ImmutableList.of("10.0.0.9", "10.0.0.8", "10.0.0.7"), column("IP Address").subList(0, 3));
        sorter.headerClick(new Table.HeaderClickEvent(table, "Username", null));
        assertEquals("a click within 500 ms is dropped", "10.0.0.9", column("IP Address").get(0));
    }

    @Test
    public void pagesThroughTheList() {
        // 24 rows at ten per page give three pages, and the first page has no previous page.
        assertEquals(ImmutableList.of("1", "2", "3"), captions(model.getPageButtons()));
        assertEquals("Page 1 of 3", ((Label) model.getPageInfo()).getValue());
        assertFalse(model.getPreviousButton().isEnabled());
        model.getNextButton().click();
        // Page 1 holds client-00 to client-10 without client-05, so page 2 starts at client-11 and
        // page 3 holds only the last four.
        assertEquals("client-11", column("ClientID").get(0));
        model.getNextButton().click();
        assertEquals(ImmutableList.of("client-21", "client-22", "client-23", "client-24"), column("ClientID"));
        assertFalse(model.getNextButton().isEnabled());
        assertTrue(model.getLastPageButton().getStyleName().contains("selected"));
        model.getPreviousButton().click();
        assertEquals("Page 2 of 3", ((Label) model.getPageInfo()).getValue());
        model.getFirstPageButton().click();
        assertEquals("client-00", column("ClientID").get(0));
        model.getLastPageButton().click();
        assertEquals("client-21", column("ClientID").get(0));
        // Page buttons are zero-based, so index 1 is page 2.
        model.getPageButtons().get(1).click();
        assertEquals("client-11", column("ClientID").get(0));
        assertTrue(model.getPageButtons().get(1).getStyleName().contains("selected"));
        assertTrue(model.getPreviousButton().isEnabled() && model.getNextButton().isEnabled());
    }

    @Test
    public void filterSortAndPageRules() {
        // Worked query: "B" matches xb1, B2 and b3 regardless of case, a5 has no b, b4 drops out
        // under Connected Yes, and All filters nothing; sorting Username descending without case
        // puts Zoe before anna and the null name last.
        final ClientQuery query = new ClientQuery(ImmutableMap.<String, Object>of("ClientID", "B", "Connected", "Yes", "Clean Session", "All"), "Username", SortOrder.DESCENDING);
        query.add(new ClientConnection("xb1", true, "n", false, "anna", null));
        query.add(new ClientConnection("B2", true, "n", true, null, null));
        query.add(new ClientConnection("b3", true, "n", true, "Zoe", null));
        query.add(new ClientConnection("b4", false, "n", true, "zoe", null));
        query.add(new ClientConnection("a5", true, "n", true, "zoe", null));
        final List<String> ids = new ArrayList<>();
        for (final ClientConnection row : query.getResult()) {
            ids.add(row.getClientId());
        }
        assertEquals(ImmutableList.of("b3", "xb1", "B2"), ids);
        // Settled by the 24 rows of setup and ten rows per page.
        assertEquals(3, model.getLastPage());
        assertEquals(10, model.getPageSize());
    }

    /** The Clients page as the navigator opens it, once its first snapshot is shown or refused. */
    private static ClientsView open(final TestBroker broker) throws Exception {
        final MainUI ui = TestUi.open(broker.injector, "Clients", true);
        final ClientsView view = TestUi.locked(ui, () -> (ClientsView) TestUi.view(ui));
        // Either label shows that the first snapshot was shown or refused.
        TestUi.await(ui, () -> shownLabels(view).contains("Client is connected")
                || shownLabels(view).contains("To view the available MQTT sessions, please refresh the snapshot"));
        return view;
    }

    /** Clicks the page's refresh button; true when the page then shows its content again, ready to refresh. */
    private static boolean refresh(final ClientsView view) throws Exception {
        // The click and the check run under one lock, so true means the page came back right after
        // the click, without waiting.
        return TestUi.locked(view.getUI(), () -> {
            button(view, " refresh snapshot").click();
            return shownAgain(view);
        });
    }

    private static boolean shownAgain(final ClientsView view) {
        // Content shown, header hidden and the refresh button enabled again.
        return view.getContentLayout().isVisible() && !view.createHeader().isVisible() && button(view, " refresh snapshot").isEnabled();
    }

    private List<String> column(final String column) {
        final List<String> values = new ArrayList<>();
        for (final Object id : model.getTable().getItemIds()) {
            final Object value = model.getTable().getItem(id).getItemProperty(column).getValue();
            // Link cells give their caption; other values go through String.valueOf, so a missing
            // IP reads as "null".
            values.add(value instanceof Link ? ((Link) value).getCaption() : String.valueOf(value));
        }
        return values;
    }

    private static List<String> captions(final List<com.vaadin.ui.Button> buttons) {
        final List<String> captions = new ArrayList<>();
        for (final com.vaadin.ui.Button button : buttons) {
            captions.add(button.getCaption());
        }
        return captions;
    }
}
