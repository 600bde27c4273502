/*
 * Lists trace recordings as rows of a Vaadin table with a state icon, a link to the detail view,
 * formatted start and end times, a stop button and a delete button. The constructor defines the
 * six columns once, and addTraceRows appends one row per recording, using a running counter as the
 * item id. Stop and delete actions open dialogs that get the UI, the recording service and the
 * recording.
 */
package app.trace.view;

import com.google.common.base.Preconditions;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import app.trace.recording.TraceRecording;
import app.trace.recording.TraceRecordingService;

import app.trace.state.TraceRecordingState;

import app.trace.ui.DeleteTraceDialog;
import app.trace.ui.TraceRecordingStopDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceTable extends Table {

    private static final Logger LOG = LoggerFactory.getLogger(TraceTable.class);
    /**
     * Item id counter, pre-incremented so the first row gets id 1; it is never reset, so later
     * calls to addTraceRows continue the numbering.
     */
    private Integer itemCount = 0;
    private final UI ui;
    private final TraceRecordingService traceRecordingManager;
    private final TraceRecordingHelp componentFactory;

    public TraceTable(final UI ui, final TraceRecordingService traceRecordingManager, final TraceRecordingHelp componentFactory) {
        this.ui = ui;
        this.traceRecordingManager = traceRecordingManager;
        this.componentFactory = componentFactory;
        setSizeFull();
        setSortEnabled(false);
        applyStyle();

    }

    private void applyStyle() {
        this.setStyleName("hmq-trace-table");
        addColumns();
    }

    /**
     * Adds the columns to the data table
     */
    private void addColumns() {

        addContainerProperty("State", Button.class, null);
        addContainerProperty("Name", Link.class, null);
        addContainerProperty("Start", String.class, null);
        addContainerProperty("End", String.class, null);
        addContainerProperty("Stop", Button.class, null);
        addContainerProperty("Remove", Button.class, null);

        setColumnAlignment("State", Align.CENTER);
        setColumnAlignment("Name", Align.LEFT);
        setColumnAlignment("Start", Align.LEFT);
        setColumnAlignment("End", Align.LEFT);
        setColumnAlignment("Stop", Align.CENTER);
        setColumnAlignment("Remove", Align.CENTER);

        // These five ratios add up to 1.0, with the name column getting the largest share.
        setColumnExpandRatio("Name", 0.34f);
        setColumnExpandRatio("Start", 0.15f);
        setColumnExpandRatio("End", 0.15f);
        setColumnExpandRatio("Stop", 0.18f);
        setColumnExpandRatio("Remove", 0.18f);
        // The button columns get empty headers because their buttons carry their own captions.
        setColumnHeader("Stop","");
        setColumnHeader("Remove", "");
    }

    /**
     * Adds the rows.
     *
     * @param recordingList the trace recordings
     */
    public void addTraceRows(@NotNull final Collection<TraceRecording> recordingList) {
        Preconditions.checkNotNull(recordingList, "The Trace Map may never be null");

        for (final TraceRecording recording : recordingList) {
            final Button stateButton = buildStateButton(recording);
            final Link name = buildNameLink(recording);
            // A recording whose link cannot be built is skipped without consuming an item id.
            if (name == null) {
                continue;
            }
            final Button stopButton = buildStopButton(recording);
            final Button deleteButton = buildDeleteButton(recording);
            // Both dates are formatted with the pattern "yyyy-MM-dd HH:mm:ss".
            addItem(new Object[]{stateButton, name, recording.getConfiguration().getStartDate().toString("yyyy-MM-dd HH:mm:ss"), recording.getConfiguration().getEndDate().toString("yyyy-MM-dd HH:mm:ss"), stopButton, deleteButton}, ++itemCount);
        }
    }

    @Nullable
    private Link buildNameLink(final TraceRecording recording) {
        final String idEncoded;
        try {
            // URLEncoder turns "my trace" into "my+trace", giving
            // "#!TraceDetails/view?id=my+trace", which TraceDetailView decodes back to "my trace";
            // the link caption shows the encoded form.
            idEncoded = URLEncoder.encode(recording.getConfiguration().getName(), StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException e) {
            LOG.debug("UTF-8 encoding not supported. ", e);
            return null;
        }


        final Link name = new Link(idEncoded, new ExternalResource("#!TraceDetails/view?id=" + idEncoded));
        name.setStyleName("hmq-table-link-button");
        return name;
    }


    @NotNull
    private Button buildDeleteButton(final TraceRecording recording) {
        final Button deleteButton = new Button("delete");
        deleteButton.setIcon(FontAwesome.TIMES_CIRCLE);
        deleteButton.setStyleName("hmq-table-button");
        deleteButton.addClickListener(new DeleteTraceDialog(ui, traceRecordingManager, recording));
        return deleteButton;
    }

    @NotNull
    private Button buildStopButton(final TraceRecording recording) {
        final Button stopButton = new Button("stop");
        stopButton.setIcon(FontAwesome.STOP);
        stopButton.setStyleName("hmq-table-button");
        // Every row gets a stop button so the column always has a component, but only RUNNING
        // recordings get a working one; the others are hidden and disabled.
        if (componentFactory.stateOf(recording).equals(TraceRecordingState.RUNNING)) {
            stopButton.addClickListener(new TraceRecordingStopDialog(ui, recording, traceRecordingManager));
        }
        else {
            stopButton.setVisible(false);
            stopButton.setEnabled(false);
        }
        return stopButton;
    }

    @NotNull
    private Button buildStateButton(final TraceRecording recording) {
        final TraceRecordingState state = componentFactory.stateOf(recording);
        final Button stateButton = new Button();
        stateButton.setIcon(state.getIcon());
        // Disabled so it only displays the state icon and its description as a tooltip.
        stateButton.setEnabled(false);
        stateButton.setDescription(state.getDescription());
        stateButton.setStyleName("hmq-table-button");
        return stateButton;
    }

    public Integer getItemCount() {
        return itemCount;
    }
}
