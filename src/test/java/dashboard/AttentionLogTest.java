package dashboard;

import static dashboard.DashboardInjector.await;
import static dashboard.DashboardInjector.components;
import static dashboard.DashboardInjector.shownLabels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttentionLogTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void droppedMessagesBecomeOneEntryPerReasonInTheAttentionLog() throws Exception {
        final Injector injector = DashboardInjector.create(home.getRoot(), Collections.emptyMap());
        final TestDropCounters drops = (TestDropCounters) injector.getInstance(ApplicationService.class);
        final AttentionStore store = injector.getInstance(AttentionStore.class);

        drops.drop(DropReason.INFLIGHT_QUEUE_FULL, 1000, 2);
        drops.drop(DropReason.CLIENT_NOT_CONNECTED, 1500, 0);
        await(() -> store.getAttentionLog().size() == 1);
        final AttentionEntry entry = store.getAttentionLog().get(0);
        assertEquals(1000, entry.getTimestamp());
        assertEquals("Dropped Message by inflight queue full", entry.getMessage());
        assertEquals(Severity.ERROR, entry.getLevel());
        assertEquals(EventType.DROPPED_MESSAGES, entry.getEventType());

        // a later drop of the same kind replaces its entry
        drops.drop(DropReason.INTERNAL_ERROR, 3000, 1);
        drops.drop(DropReason.INFLIGHT_QUEUE_FULL, 4000, 5);
        await(() -> timestamps(store.getAttentionLog()).equals(ImmutableSet.of(3000L, 4000L)));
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
        for (final Component component : components(view)) {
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

    private static Set<Long> timestamps(final List<AttentionEntry> entries) {
        final Set<Long> timestamps = new HashSet<>();
        for (final AttentionEntry entry : entries) {
            timestamps.add(entry.getTimestamp());
        }
        return timestamps;
    }
}
