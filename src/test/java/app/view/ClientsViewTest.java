package app.view;

import app.util.EventDispatcher;

import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.spi.config.SystemInformation;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import config.ConfigReader;

import host.TestBroker;

import org.junit.Test;

import widgets.ClientListModel;
import widgets.HelpButton;
import widgets.SnapshotLabel;

import static host.TestBroker.button;
import static host.TestBroker.find;
import static host.TestBroker.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClientsViewTest {

    private Component root;

    private ClientsView open(final TestBroker broker) throws Exception {
        final ClientsView view = new ClientsView(null, null, new EventDispatcher(), MoreExecutors.newDirectExecutorService(), MoreExecutors.newDirectExecutorService(),
                broker.injector.getInstance(ClientListModel.class), new SnapshotLabel(), broker.injector.getInstance(SystemInformation.class),
                broker.injector.getInstance(ConfigReader.class));
        // As the view is entered: its footer is its composition root while the content loads.
        new CustomComponent(view.createFooter());
        final UI ui = TestBroker.ui();
        ui.setContent(view);
        root = view.loadContent().get();
        return view;
    }

    @Test
    public void opensWithSnapshotAndRefreshesIt() throws Exception {
        final TestBroker broker = new TestBroker();
        broker.run("connect c1 user=bob ip=10.0.0.1");
        final ClientsView view = open(broker);
        final Table table = view.getSessionsTable().getTable();
        assertEquals(1, table.size());
        assertTrue(view.getSnapshotLabel().isVisible() && view.getSnapshotLabel().getValue().contains("This snapshot was created"));
        assertFalse(find(root, HelpButton.class).isEmpty());
        assertFalse(view.createHeader().isVisible());
        assertTrue(texts(root).contains("Client is connected"));

        broker.run("connect c2");
        button(root, " refresh snapshot").click();
        assertEquals(2, table.size());
        assertTrue(table.isVisible() && view.getContentLayout().isVisible());
    }

    @Test
    public void refusesSnapshotsWithoutDiskSpace() throws Exception {
        final ClientsView view = open(new TestBroker("webinterface.clients.persistence.min.disk.space", String.valueOf(Long.MAX_VALUE)));
        assertTrue(texts(root).contains("To view the available MQTT sessions, please refresh the snapshot"));
        assertEquals(null, view.getSessionsTable().getTable());
        button(root, " refresh snapshot").click();
        assertTrue(view.getContentLayout().getComponentIndex(view.getDiskSpaceWarning()) >= 0);
        assertEquals(null, view.getSessionsTable().getTable());
    }
}
