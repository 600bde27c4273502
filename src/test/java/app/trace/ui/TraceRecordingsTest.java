/*
 * Drives the trace-recording pages through a test UI. The tests cover creating a recording that
 * starts now or later, live and save-time validation of the create form, the active and finished
 * tables with stop and delete, and the prompt on leaving an unsaved form. Each test builds its own
 * broker injector, and some add recordings straight through TraceRecordingService. The test then
 * opens a MainUI on a navigator path and waits for the view's content layout. It clicks and types
 * only inside TestUi.locked, then reads the resulting state back from the service and from
 * TraceRecordingHelp.stateOf.
 */
package app.trace.ui;

import static host.TestBroker.button;
import static host.TestBroker.find;
import static host.TestBroker.shownLabels;
import static host.TestBroker.texts;
import static host.TestBroker.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.hivemq.spi.message.PUBLISH;
import com.vaadin.navigator.View;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import app.trace.recording.TraceRecording;
import app.trace.recording.TraceRecordingService;
import app.trace.state.TraceRecordingState;
import app.trace.view.TraceRecordingHelp;
import app.trace.view.TraceRecordingsView;
import app.trace.view.TraceTable;
import app.view.ViewPage;
import dashboard.TestUi;
import host.TestBroker;
import model.status.MessageType;
import tracemodel.TraceRecordings;
import webui.MainUI;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

/**
 * The trace recording jobs on the pages the program opens: the list ("TraceRecordings") and the
 * details ("TraceDetails/create", "TraceDetails/view?id=NAME").
 */
public class TraceRecordingsTest {

    /**
     * These fields are reassigned in setUp before every test, so each test uses the services of
     * its own broker.
     */
    private Injector injector;
    private TraceRecordingService service;
    private TraceRecordingHelp help;

    @Before
    public void setUp() throws Exception {
        injector = new TestBroker().injector;
        service = injector.getInstance(TraceRecordingService.class);
        help = injector.getInstance(TraceRecordingHelp.class);
    }

    /** The content layout of the UI's current view, once it has loaded and is shown. */
    private static Component content(final UI ui) throws Exception {
        final ViewPage view = (ViewPage) TestUi.view(ui);
        // Right after navigation the content layout can still be null or detached. Returning
        // before both conditions hold would let find() search an empty tree.
        TestUi.await(ui, () -> view.getContentLayout() != null && view.getContentLayout().isAttached());
        return view.getContentLayout();
    }

    private static void setDates(final Component form, final int startMinutes, final int endMinutes) {
        // Assumes the form's first DateField is Start and the second is End. Minutes are relative
        // to now, so (-120, -60) puts both dates in the past and (60, 30) puts End before Start.
        final List<DateField> dates = find(form, DateField.class);
        dates.get(0).setValue(DateTime.now().plusMinutes(startMinutes).toDate());
        dates.get(1).setValue(DateTime.now().plusMinutes(endMinutes).toDate());
    }

    private static void addClientIdFilter(final Component form, final String filter) {
        // Text field 0 is the name and text field 1 is the client id filter input. The typed
        // filter only takes effect once the add button is clicked.
        type(find(form, TextField.class).get(1), filter);
        button(form, "Add ClientId Filter").click();
    }

    private static CheckBox publish(final Component form) {
        // The check boxes are expected in MessageType declaration order, so PUBLISH's ordinal
        // picks its box.
        return find(form, CheckBox.class).get(MessageType.PUBLISH.ordinal());
    }

    /**
     * Sets every part the save dialog checks: a name, dates, one client id filter and one message
     * type. A form filled this way saves unless the name or dates are bad.
     */
    private static void fill(final Component form, final String name, final int startMinutes, final int endMinutes) {
        type(find(form, TextField.class).get(0), name);
        setDates(form, startMinutes, endMinutes);
        addClientIdFilter(form, "client-.*");
        publish(form).setValue(true);
    }

    private static boolean invalid(final Component form, final String caption) {
        // A field counts as flagged when a label whose value is its caption carries the
        // hmq-invalid-field style; the text alone is not enough.
        return find(form, Label.class).stream().anyMatch(l -> caption.equals(l.getValue()) && l.getStyleName().contains("hmq-invalid-field"));
    }

    private static Window lastWindow(final UI ui) {
        // Copies the window collection so the last one in iteration order can be taken; the tests
        // use this to reach the dialog a click just opened. With no windows open, get() throws.
        final List<Window> windows = new ArrayList<>(ui.getWindows());
        return windows.get(windows.size() - 1);
    }

    private TraceRecording record(final String name, final int startMinutes, final int endMinutes) {
        // Bypasses the form and stores the recording directly with topic filter "a/.*" and
        // PUBLISH. Its state follows from the start and end offsets, e.g. (-10, 50) is running and
        // (10, 70) is waiting.
        final TraceRecording recording = new TraceRecordings.TraceRecordingBuilder().setName(name)
                .setStart(DateTime.now().plusMinutes(startMinutes)).setEnd(DateTime.now().plusMinutes(endMinutes))
                .addTopicFilter("a/.*").addMessageType(PUBLISH.class).build();
        service.addRecording(recording);
        return recording;
    }

    private static Object cell(final TraceTable table, final int row, final String column) {
        // Rows are indexed in the order of getItemIds(); the id array is rebuilt on every call.
        return table.getContainerProperty(table.getItemIds().toArray()[row], column).getValue();
    }

    @Test
    public void createStartsNowOrSchedulesAndSavesTheTrimmedName() throws Exception {
        final MainUI ui = TestUi.open(injector, "TraceDetails/create", true);
        final Component now = content(ui);
        TestUi.locked(ui, () -> {
            // The padded name is later found as "trace-1", so the name is stored trimmed. A start
            // one minute in the past makes the "Start" path apply.
            fill(now, "  trace-1 ", -1, 60);
            button(now, "Start Trace Recording").click();
            // The form's button only opens a confirmation dialog; nothing is saved until the
            // dialog's own Start button is clicked.
            button(lastWindow(ui), "Start").click();
            return null;
        });
        final TraceRecording saved = service.getTraceRecording("trace-1").get();
        assertEquals(TraceRecordingState.RUNNING, help.stateOf(saved));
        assertEquals(ImmutableSet.of("client-.*"), saved.getConfiguration().getClientIdFilters());
        assertEquals(ImmutableList.of(PUBLISH.class), saved.getConfiguration().getMessageTypes());
        // After saving, the UI navigates to the list; this waits for that view's content before
        // checking its type.
        content(ui);
        assertTrue(TestUi.view(ui) instanceof TraceRecordingsView);
        TestUi.locked(ui, () -> {
            ui.getNavigator().navigateTo("TraceDetails/create");
            return null;
        });
        final Component later = content(ui);
        TestUi.locked(ui, () -> {
            // A start 60 minutes ahead uses the Schedule path and leaves the recording WAITING
            // instead of RUNNING.
            fill(later, "sched-1", 60, 120);
            button(later, "Schedule Trace Recording").click();
            button(lastWindow(ui), "Schedule").click();
            return null;
        });
        assertEquals(TraceRecordingState.WAITING, help.stateOf(service.getTraceRecording("sched-1").get()));
    }

    @Test
    public void liveChecksAndTheSaveDialogRefuseInvalidSettings() throws Exception {
        // Stored first so the name check has an existing recording to collide with.
        record("taken-1", -10, 50);
        final MainUI ui = TestUi.open(injector, "TraceDetails/create", true);
        final Component form = content(ui);
        TestUi.locked(ui, () -> {
            final TextField name = find(form, TextField.class).get(0);
            // Two characters is one below the three-character minimum.
            type(name, "ab");
            assertTrue(texts(form).contains("Name to short: A name needs at least 3 characters"));
            type(name, "a b");
            assertTrue(texts(form).contains("A name may only contain letters, numbers, dashes and underscores"));
            // Even with spaces around it the name collides, so uniqueness is checked on the
            // trimmed value.
            type(name, " taken-1 ");
            assertTrue(texts(form).contains("Name already exists. Please choose another"));
            assertTrue(invalid(form, "Name"));
            // Switching to a free name must clear both the message and the field's invalid style.
            type(name, "free-1");
            assertFalse(texts(form).contains("Name already exists. Please choose another"));
            assertFalse(invalid(form, "Name"));

            setDates(form, 60, 30);
            assertTrue(texts(form).contains("End must be after Start"));
            setDates(form, -120, -60);
            assertTrue(texts(form).contains("End must be in the future"));

            // "client[" is refused, so no client id filter is added, which the later save attempt
            // relies on.
            addClientIdFilter(form, "client[");
            assertTrue(shownLabels(form).stream().anyMatch(t -> t.startsWith("Filter not valid")));
            // Ticking and unticking PUBLISH leaves no message type selected.
            publish(form).setValue(true);
            publish(form).setValue(false);

            // Name taken, end before start (end still in the future), no filter, no message type.
            type(name, " taken-1 ");
            setDates(form, 60, 30);
            button(form, "Schedule Trace Recording").click();
            final Window dialog = lastWindow(ui);
            // Joining the dialog's labels puts every error into the assertion message when a check
            // fails.
            final String errors = String.join("\n", shownLabels(dialog));
            // The dialog echoes the name exactly as typed, spaces included, in bold.
            assertTrue(errors, errors.contains("<b> taken-1 </b> already exists"));
            assertTrue(errors, errors.contains("<b>End</b> must be after <b>Start</b>"));
            assertTrue(errors, errors.contains("<b>Filter</b>"));
            assertTrue(errors, errors.contains("<b>Message</b>"));
            // With errors the dialog offers no visible confirm-yes button, so the only way out is
            // Ok.
            assertFalse(find(dialog, Button.class).stream().anyMatch(b -> b.isVisible() && b.getStyleName().contains("hmq-confirm-yes")));
            // The failed save also flags the Start field, even though the live checks only
            // reported End.
            assertTrue(invalid(form, "Start"));
            button(dialog, "Ok").click();

            // End in the past.
            type(name, "free-1");
            // Everything is made valid except the past end, so that is the one error the dialog
            // may show.
            addClientIdFilter(form, "client-.*");
            publish(form).setValue(true);
            setDates(form, -120, -60);
            button(form, "Start Trace Recording").click();
            // Matches the whole dialog line, including the character reference that precedes the
            // message.
            assertTrue(shownLabels(lastWindow(ui)).contains("&#x25CF; <b>End</b> must be in the future"));
            return null;
        });
    }

    @Test
    public void listShowsActiveAndFinishedRecordingsWithStateDatesAndDetailLink() throws Exception {
        // The space in "run 1" checks how the name is encoded in the detail link, where it becomes
        // "run+1".
        final TraceRecording running = record("run 1", -10, 50);
        record("wait-1", 10, 70);
        record("ended-1", -70, -10);
        final MainUI ui = TestUi.open(injector, "TraceRecordings", true);
        final Component list = content(ui);
        TestUi.locked(ui, () -> {
            final TraceTable active = find(list, TraceTable.class).get(0);
            final TraceTable finished = find(list, TraceTable.class).get(1);
            // The running and waiting recordings are listed as active; the one that ended 10
            // minutes ago is listed as finished. Row 0 is the running one and row 1 the waiting
            // one.
            assertEquals(2, active.size());
            assertEquals("Running", ((Button) cell(active, 0, "State")).getDescription());
            // Start and End cells are formatted strings in yyyy-MM-dd HH:mm:ss.
            assertEquals(running.getConfiguration().getStartDate().toString("yyyy-MM-dd HH:mm:ss"), cell(active, 0, "Start"));
            assertEquals(running.getConfiguration().getEndDate().toString("yyyy-MM-dd HH:mm:ss"), cell(active, 0, "End"));
            assertTrue(((Button) cell(active, 0, "Stop")).isVisible());
            assertEquals("Waiting", ((Button) cell(active, 1, "State")).getDescription());
            // Stop is hidden for the waiting recording and shown only for the running one.
            assertFalse(((Button) cell(active, 1, "Stop")).isVisible());
            assertEquals(1, finished.size());
            assertEquals("Stopped", ((Button) cell(finished, 0, "State")).getDescription());

            final String url = ((ExternalResource) ((Link) cell(active, 0, "Name")).getResource()).getURL();
            assertEquals("#!TraceDetails/view?id=run+1", url);
            // Dropping the leading "#!" leaves the navigator state the link points to.
            ui.getNavigator().navigateTo(url.substring(2));
            return null;
        });
        final Component details = content(ui);
        TestUi.locked(ui, () -> {
            assertEquals("run 1", find(details, TextField.class).get(0).getValue());
            assertTrue(texts(details).containsAll(ImmutableList.of("Running", "Stop Trace Recording")));
            return null;
        });
    }

    @Test
    public void aListThatCannotBeReadEndsTheLoading() throws Exception {
        // Without an end the service cannot tell whether the recording is active, and throws.
        service.addRecording(new TraceRecordings.TraceRecordingBuilder().setName("open-1").setStart(DateTime.now()).build());
        final MainUI ui = TestUi.open(injector, "TraceRecordings", true);
        final Component view = (Component) TestUi.view(ui);
        // The error text is searched in the whole view, since the list content never loads in this
        // case.
        TestUi.await(ui, () -> texts(view).contains("Content not loaded properly"));
    }

    @Test
    public void stopAndDeleteFromTheListConfirmFirst() throws Exception {
        final TraceRecording running = record("run-1", -10, 50);
        final MainUI ui = TestUi.open(injector, "TraceRecordings", true);
        final Component list = content(ui);
        TestUi.locked(ui, () -> {
            final Button stop = (Button) cell(find(list, TraceTable.class).get(0), 0, "Stop");
            stop.click();
            // Cancelling the confirmation must leave the recording running.
            button(lastWindow(ui), "Cancel").click();
            assertEquals(TraceRecordingState.RUNNING, help.stateOf(running));
            stop.click();
            button(lastWindow(ui), "Stop").click();
            return null;
        });
        assertEquals(TraceRecordingState.STOPPED, help.stateOf(running));

        // the Stop button reloads the page
        final MainUI reloaded = TestUi.open(injector, "TraceRecordings", true);
        // A new UI is opened to see the list after the reload that Stop triggers.
        final Component after = content(reloaded);
        TestUi.locked(reloaded, () -> {
            final List<TraceTable> tables = find(after, TraceTable.class);
            // Once stopped, the recording leaves the active table and shows as row 0 of the
            // finished table, where it can be removed.
            assertEquals(0, tables.get(0).size());
            ((Button) cell(tables.get(1), 0, "Remove")).click();
            button(lastWindow(reloaded), "Delete").click();
            return null;
        });
        // Deleting through the dialog removes the recording from the service as well.
        assertFalse(service.getTraceRecording("run-1").isPresent());
    }

    @Test
    public void leavingAnUnsavedNewRecordingAsksFirst() throws Exception {
        final MainUI ui = TestUi.open(injector, "TraceDetails/create", true);
        final Component form = content(ui);
        TestUi.locked(ui, () -> {
            final View view = TestUi.view(ui);
            type(find(form, TextField.class).get(0), "draft-1");
            // The typed name makes the form unsaved, so navigation is held back and a dialog opens
            // instead. "no" keeps the view, and a second attempt asks again. Only "yes" lets the
            // navigator reach Dashboard.
            ui.getNavigator().navigateTo("Dashboard");
            assertSame(view, TestUi.view(ui));
            button(lastWindow(ui), "no").click();
            ui.getNavigator().navigateTo("Dashboard");
            assertSame(view, TestUi.view(ui));
            button(lastWindow(ui), "yes").click();
            assertEquals("Dashboard", ui.getNavigator().getState());
            return null;
        });
    }
}
