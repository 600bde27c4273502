package dashboard;

import static dashboard.DashboardInjector.await;
import static host.TestBroker.find;
import static host.TestBroker.shownLabels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Link;

import dashboard.attention.AttentionStore;
import dashboard.model.AttentionEntry;
import dashboard.model.EventType;
import dashboard.model.Severity;
import dashboard3.AttentionLogView;

import dropped.ApplicationService;

import snapshot.DropReason;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttentionLogTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void droppedMessagesBecomeOneEntryPerReasonInTheAttentionLog() throws Exception {
        final Injector injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap());
        final ApplicationService drops = injector.getInstance(ApplicationService.class);
        final AttentionStore store = injector.getInstance(AttentionStore.class);

        drops.messageDropped("c", null, DropReason.INFLIGHT_QUEUE_FULL, 10, 1);
        await(() -> store.getAttentionLog().size() == 1);
        final AttentionEntry entry = store.getAttentionLog().get(0);
        assertEquals(drops.getTimestamp(DropReason.INFLIGHT_QUEUE_FULL), entry.getTimestamp());
        assertEquals("Dropped Message by inflight queue full", entry.getMessage());
        assertEquals(Severity.ERROR, entry.getLevel());
        assertEquals(EventType.DROPPED_MESSAGES, entry.getEventType());

        // one entry per reason: a later drop of the same kind replaces its entry
        drops.messageDropped("c", null, DropReason.INTERNAL_ERROR, 10, 1);
        drops.messageDropped("c", null, DropReason.INFLIGHT_QUEUE_FULL, 10, 1);
        await(() -> store.getAttentionLog().size() == 2);
        assertEquals(2, store.getAttentionLog().size());
    }

    @Test
    public void attentionLogViewShowsGettingStartedWithoutClientsAndEntriesWithClients() {
        final List<AttentionEntry> entries = Collections.singletonList(
                new AttentionEntry(4000, "Dropped Message by inflight queue full", Severity.ERROR, EventType.DROPPED_MESSAGES));
        final AttentionLogView view = new AttentionLogView(entries, 0);
        assertTrue(shownLabels(view).contains("Getting started"));
        assertTrue(shownLabels(view).contains("There are currently no clients connected to your broker."));
        assertFalse(shownLabels(view).contains("Dropped Message by inflight queue full"));

        view.update(entries, 3);
        assertTrue(shownLabels(view).contains("May require your attention"));
        assertTrue(shownLabels(view).contains("Dropped Message by inflight queue full"));
        assertFalse(shownLabels(view).contains("There are currently no clients connected to your broker."));
        boolean linked = false;
        for (final Component component : find(view, Component.class)) {
            if (component instanceof Link && component.isVisible()) {
                assertEquals("#!DroppedMessages", ((ExternalResource) ((Link) component).getResource()).getURL());
                assertTrue(component.getParent().getStyleName().contains("error"));
                linked = true;
            }
        }
        assertTrue(linked);

        view.update(Collections.<AttentionEntry>emptyList(), 3);
        assertTrue(shownLabels(view).contains("At the moment there are no special events which may require your attention."));
        assertFalse(shownLabels(view).contains("Dropped Message by inflight queue full"));
    }

}
