package app.trace.ui;

import static host.TestBroker.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.spi.message.Message;
import com.hivemq.spi.message.PUBLISH;
import com.vaadin.event.FieldEvents;
import com.vaadin.navigator.NavigationStateManager;
import com.vaadin.navigator.Navigator;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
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
import app.trace.view.TraceTable;
import app.ui.navigation.UnsavedChangesGuard;
import app.webinterface.ProjectModule;
import config.ConfigReader;
import host.HostModule;
import host.TestBroker;
import model.status.MessageType;
import tracemodel.TraceRecordings;
import widgets.DateTimeField;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;

/**
 * The trace recording jobs, with the service from the project's module and the create form wired
 * as TraceDetailView wires it.
 */
public class TraceRecordingsTest {

    private static final String INVALID = "hmq-invalid-field";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private Injector injector;
    private TraceRecordingService service;
    private TraceRecordingHelp help;
    private UI ui;
    private final String[] navigationState = {"TraceDetails"};

    @Before
    public void setUp() {
        injector = Guice.createInjector(new HostModule(new ConfigReader(ImmutableMap.of("broker.home", folder.getRoot().getPath()))), new ProjectModule());
        service = injector.getInstance(TraceRecordingService.class);
        help = injector.getInstance(TraceRecordingHelp.class);
        ui = TestBroker.ui();
        final Navigator navigator = new Navigator(ui, new NavigationStateManager() {
            @Override
            public String getState() {
                return navigationState[0];
            }

            @Override
            public void setState(final String state) {
                navigationState[0] = state;
            }

            @Override
            public void setNavigator(final Navigator navigator) {
            }
        }, new Navigator.ComponentContainerViewDisplay(new CssLayout()));
        for (final String view : new String[]{"TraceDetails", "TraceRecordings", "Dashboard"}) {
            navigator.addView(view, new Navigator.EmptyView());
        }
    }

    /** The create form of TraceDetailView with its listeners and save dialog. */
    private class Form {
        final AtomicBoolean busy = new AtomicBoolean(false);
        final Set<String> clientIds = new HashSet<>();
        final Set<String> topics = new HashSet<>();
        final List<Class<? extends Message>> messageTypes = new ArrayList<>();
        final Label nameLabel = new Label("Name");
        final Label nameValidation = new Label();
        final Label startLabel = new Label("Start");
        final Label startValidation = new Label();
        final Label endLabel = new Label("End");
        final Label endValidation = new Label();
        final Label filtersLabel = new Label("Current Filters");
        final Label filterValidation = new Label();
        final Label messagesLabel = new Label("MQTT Messages");
        final TextField nameField = new TextField();
        final DateField startField = new DateTimeField();
        final DateField endField = new DateTimeField();
        final TextField clientIdField = new TextField();
        final Button addClientIdButton = new Button();
        final CheckBox publishBox = new CheckBox(MessageType.PUBLISH.name());
        final Button startButton = new Button("Start Trace Recording");
        final TraceRecordingSaveDialog saveDialog;
        final TraceNameChangeListener nameListener;

        Form() {
            startField.setValue(LocalDateTime.now().toDate());
            endField.setValue(LocalDateTime.now().plusSeconds(3600).toDate());
            saveDialog = new TraceRecordingSaveDialog(clientIds, topics, messageTypes, nameLabel, startLabel, endLabel,
                    nameField, startField, endField, filtersLabel, messagesLabel, ui, service, busy);
            startButton.addClickListener(saveDialog);
            startField.addValueChangeListener(new TraceDateChangeListener(startLabel, endField, startValidation, endLabel, endValidation, startButton, true, busy));
            endField.addValueChangeListener(new TraceDateChangeListener(endLabel, startField, endValidation, startLabel, startValidation, startButton, false, busy));
            nameListener = new TraceNameChangeListener(nameValidation, nameLabel, busy, service);
            nameField.addTextChangeListener(nameListener);
            addClientIdButton.addClickListener(new FilterAddClickListener(filtersLabel, filterValidation, new CssLayout(),
                    clientIds, topics, clientIdField, addClientIdButton, true, busy));
            publishBox.addValueChangeListener(new MessageTypeChangeListener(MessageType.PUBLISH, messageTypes, busy));
        }

        void typeName(final String name) {
            nameField.setValue(name);
            nameListener.textChange(new FieldEvents.TextChangeEvent(nameField) {
                @Override
                public String getText() {
                    return name;
                }

                @Override
                public int getCursorPosition() {
                    return name.length();
                }
            });
        }

        void addClientIdFilter(final String filter) {
            clientIdField.setValue(filter);
            addClientIdButton.setEnabled(true);
            addClientIdButton.click();
        }

        void fill(final String name, final int startMinutes, final int endMinutes) {
            typeName(name);
            endField.setValue(DateTime.now().plusMinutes(endMinutes).toDate());
            startField.setValue(DateTime.now().plusMinutes(startMinutes).toDate());
            addClientIdFilter("client-.*");
            publishBox.setValue(true);
        }

        String errors() {
            final StringBuilder text = new StringBuilder();
            for (final Component component : saveDialog.getErrorLayout()) {
                text.append(((Label) component).getValue()).append('\n');
            }
            return text.toString();
        }
    }

    private TraceRecording record(final String name, final int startMinutes, final int endMinutes) {
        final TraceRecording recording = new TraceRecordings.TraceRecordingBuilder().setName(name)
                .setStart(DateTime.now().plusMinutes(startMinutes)).setEnd(DateTime.now().plusMinutes(endMinutes))
                .addTopicFilter("a/.*").addMessageType(PUBLISH.class).build();
        service.addRecording(recording);
        return recording;
    }

    private TraceTable table(final boolean active) {
        final TraceTable table = new TraceTable(ui, service, help);
        table.addTraceRows(active ? service.getActiveRecordings() : service.getFinishedRecordings());
        return table;
    }

    private static Object cell(final TraceTable table, final int row, final String column) {
        return table.getContainerProperty(table.getItemIds().toArray()[row], column).getValue();
    }

    private Button inLastWindow(final String caption) {
        final Window window = new ArrayList<>(ui.getWindows()).get(ui.getWindows().size() - 1);
        return button(window, caption);
    }

    @Test
    public void createStartsNowOrSchedulesAndSavesTheTrimmedName() {
        final Form now = new Form();
        now.fill("  trace-1 ", -1, 60);
        now.startButton.click();
        assertTrue(now.saveDialog.saveButton.isVisible());
        assertEquals("Start", now.saveDialog.saveButton.getCaption());
        now.saveDialog.saveButton.click();

        final TraceRecording saved = service.getTraceRecording("trace-1").get();
        assertEquals(TraceRecordingState.RUNNING, help.stateOf(saved));
        assertEquals(now.clientIds, saved.getConfiguration().getClientIdFilters());
        assertEquals(now.messageTypes, saved.getConfiguration().getMessageTypes());
        assertEquals("TraceRecordings", navigationState[0]);
        assertFalse(now.busy.get());

        final Form later = new Form();
        later.fill("sched-1", 60, 120);
        assertEquals("Schedule Trace Recording", later.startButton.getCaption());
        later.startButton.click();
        assertEquals("Schedule", later.saveDialog.saveButton.getCaption());
        later.saveDialog.saveButton.click();
        assertEquals(TraceRecordingState.WAITING, help.stateOf(service.getTraceRecording("sched-1").get()));
        assertEquals(2, service.getActiveRecordings().size());
    }

    @Test
    public void liveChecksAndTheSaveDialogRefuseInvalidSettings() {
        record("taken-1", -10, 50);
        final Form form = new Form();

        form.typeName("ab");
        assertTrue(form.nameValidation.getValue().startsWith("Name to short"));
        form.typeName("a b");
        assertTrue(form.nameValidation.getValue().startsWith("A name may only contain"));
        form.typeName(" taken-1 ");
        assertTrue(form.nameValidation.getValue().startsWith("Name already exists"));
        assertTrue(form.nameLabel.getStyleName().contains(INVALID));
        form.typeName("free-1");
        assertEquals("", form.nameValidation.getValue());
        assertFalse(form.nameLabel.getStyleName().contains(INVALID));
        assertTrue(form.busy.get());

        form.startField.setValue(DateTime.now().plusMinutes(60).toDate());
        form.endField.setValue(DateTime.now().plusMinutes(30).toDate());
        assertEquals("End must be after Start", form.endValidation.getValue());
        form.startField.setValue(DateTime.now().minusMinutes(120).toDate());
        form.endField.setValue(DateTime.now().minusMinutes(60).toDate());
        assertEquals("End must be in the future", form.endValidation.getValue());

        form.addClientIdFilter("client[");
        assertTrue(form.filterValidation.getValue().startsWith("Filter not valid"));
        assertTrue(form.clientIds.isEmpty());

        form.publishBox.setValue(true);
        form.publishBox.setValue(false);
        assertTrue(form.messageTypes.isEmpty());

        // Name taken, end before start (end still in the future), no filter, no message type.
        form.typeName(" taken-1 ");
        form.startField.setValue(DateTime.now().plusMinutes(60).toDate());
        form.endField.setValue(DateTime.now().plusMinutes(30).toDate());
        form.startButton.click();
        assertFalse(form.saveDialog.saveButton.isVisible());
        final String errors = form.errors();
        assertTrue(errors, errors.contains("<b> taken-1 </b> already exists"));
        assertTrue(errors, errors.contains("<b>End</b> must be after <b>Start</b>"));
        assertTrue(errors, errors.contains("<b>Filter</b>"));
        assertTrue(errors, errors.contains("<b>Message</b>"));
        assertTrue(form.startLabel.getStyleName().contains(INVALID));

        // End in the past.
        form.typeName("free-1");
        form.addClientIdFilter("client-.*");
        form.publishBox.setValue(true);
        form.startField.setValue(DateTime.now().minusMinutes(120).toDate());
        form.endField.setValue(DateTime.now().minusMinutes(60).toDate());
        form.startButton.click();
        assertFalse(form.saveDialog.saveButton.isVisible());
        assertTrue(form.errors().contains("<b>End</b> must be in the future"));
        assertFalse(service.getTraceRecording("free-1").isPresent());
    }

    @Test
    public void listShowsActiveAndFinishedRecordingsWithStateStartEndAndDetailLink() {
        final TraceRecording running = record("run 1", -10, 50);
        record("wait-1", 10, 70);
        record("ended-1", -70, -10);
        service.stopRecording(record("stop-1", -10, 50));

        final TraceTable active = table(true);
        assertEquals(2, active.size());
        assertEquals("Running", ((Button) cell(active, 0, "State")).getDescription());
        assertEquals("#!TraceDetails/view?id=run+1", ((ExternalResource) ((Link) cell(active, 0, "Name")).getResource()).getURL());
        assertEquals(running.getConfiguration().getStartDate().toString("yyyy-MM-dd HH:mm:ss"), cell(active, 0, "Start"));
        assertEquals(running.getConfiguration().getEndDate().toString("yyyy-MM-dd HH:mm:ss"), cell(active, 0, "End"));
        assertTrue(((Button) cell(active, 0, "Stop")).isVisible());
        assertEquals("Waiting", ((Button) cell(active, 1, "State")).getDescription());
        assertFalse(((Button) cell(active, 1, "Stop")).isVisible());

        final TraceTable finished = table(false);
        assertEquals(2, finished.size());
        assertEquals("Stopped", ((Button) cell(finished, 0, "State")).getDescription());
        assertEquals("Stopped", ((Button) cell(finished, 1, "State")).getDescription());

        // The detail view looks the decoded name up in the same service instance.
        assertSame(running, injector.getInstance(TraceRecordingService.class).getTraceRecording("run 1").get());
    }

    @Test
    public void stopAndDeleteFromTheListConfirmFirst() {
        final TraceRecording running = record("run-1", -10, 50);

        ((Button) cell(table(true), 0, "Stop")).click();
        inLastWindow("Cancel").click();
        assertEquals(TraceRecordingState.RUNNING, help.stateOf(running));
        ((Button) cell(table(true), 0, "Stop")).click();
        inLastWindow("Stop").click();
        assertEquals(TraceRecordingState.STOPPED, help.stateOf(running));
        assertTrue(service.getActiveRecordings().isEmpty());

        ((Button) cell(table(false), 0, "Remove")).click();
        inLastWindow("Delete").click();
        assertFalse(service.getTraceRecording("run-1").isPresent());
        assertTrue(service.getFinishedRecordings().isEmpty());
    }

    @Test
    public void leavingAnUnsavedNewRecordingAsksFirst() {
        final Form form = new Form();
        ui.getNavigator().addViewChangeListener(new UnsavedChangesGuard(ui, form.busy));
        form.typeName("draft-1");

        ui.getNavigator().navigateTo("Dashboard");
        assertEquals("TraceDetails", navigationState[0]);
        final Button no = inLastWindow("no");
        assertNotNull(no);
        no.click();
        ui.getNavigator().navigateTo("Dashboard");
        assertEquals("TraceDetails", navigationState[0]);
        inLastWindow("yes").click();
        assertEquals("Dashboard", navigationState[0]);
        assertFalse(form.busy.get());
    }
}
