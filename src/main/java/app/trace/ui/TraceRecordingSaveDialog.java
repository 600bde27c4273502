/*
 * Confirmation dialog for saving a trace recording. Each click opens the same modal window,
 * re-runs every check on the form's current values, and then either lists the problems or offers
 * Start or Schedule. validate fills errorLayout with error rows, and updateSaveState then sets the
 * title, icon and buttons to match. The save button turns the client ids, topic filters, message
 * types, name and dates into a recording through the builder and hands it to the service. The
 * window and its labels are built once in the constructor, and the shared changed flag is cleared
 * only after a save.
 */
package app.trace.ui;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.Message;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.web.UiUtils;
import ui.confirm.ConfirmButtons;
import webui.controls.CloseWindowButton;
import app.trace.recording.TraceRecordingService;
import tracemodel.TraceRecordings;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class TraceRecordingSaveDialog implements Button.ClickListener {


    /**
     * These are held by reference, not copied, so validation and save read whatever the sets and
     * list hold at click time.
     */
    private final Set<String> clientIds;
    private final Set<String> topicFilters;
    private final List<Class<? extends Message>> messageTypes;
    private final Label nameCaption;
    private final Label startCaption;
    private final Label endCaption;
    private final TextField nameField;
    private final DateField startField;
    private final DateField endField;
    private final Label filterCaption;
    private final Label messageCaption;
    private final UI ui;
    private final TraceRecordingService service;
    /**
     * Shared with the name and date listeners, which set it on every edit; it is cleared here
     * after a save.
     */
    private final AtomicBoolean changed;
    private final Window window;
    /**
     * Holds the error rows, the header and, on valid input, the schedule and duration text; its
     * components are added and removed on every validation.
     */
    private VerticalLayout errorLayout;
    private final Label nameError;
    private final Label endBeforeStartError;
    private final Label endInPastError;
    private final Label filterError;
    /**
     * scheduleInfo and durationLabel are filled only on the valid path and taken out again at the
     * start of each validate.
     */
    private final Label scheduleInfo;
    private final Label errorHeader;
    @VisibleForTesting
    final Label durationLabel;
    private final Label messageError;
    private Label titleLabel;
    private Label iconLabel;
    /**
     * Kept as a field because updateSaveState changes the cancel button's alignment within it.
     */
    private HorizontalLayout buttonBar;
    @VisibleForTesting
    Button saveButton;
    @VisibleForTesting
    Button cancelButton;

    public TraceRecordingSaveDialog(
            final Set<String> clientIds,
            final Set<String> topicFilters,
            final List<Class<? extends Message>> messageTypes,
            final Label nameCaption,
            final Label startCaption,
            final Label endCaption,
            final TextField nameField,
            final DateField startField,
            final DateField endField,
            final Label filterCaption,
            final Label messageCaption,
            final UI ui,
            final TraceRecordingService service,
            final AtomicBoolean changed) {
        this.clientIds = clientIds;
        this.topicFilters = topicFilters;
        this.messageTypes = messageTypes;
        this.nameCaption = nameCaption;
        this.startCaption = startCaption;
        this.endCaption = endCaption;
        this.nameField = nameField;
        this.startField = startField;
        this.endField = endField;
        this.filterCaption = filterCaption;
        this.messageCaption = messageCaption;
        this.ui = ui;
        this.service = service;
        this.changed = changed;
        // The window must exist before buildLayout, because the close button and both button
        // handlers refer to it.
        window = new Window();
        nameError = new Label(
                "&#x25CF; <b>Name</b> must at least have a length of <b>3</b> characters. Only <b>Letters</b>, <b>numbers</b>, <b>underscores</b> and <b>dashes</b> are allowed",
                ContentMode.HTML);
        endBeforeStartError = new Label("&#x25CF; <b>End</b> must be after <b>Start</b>", ContentMode.HTML);
        endInPastError = new Label("&#x25CF; <b>End</b> must be in the future", ContentMode.HTML);
        filterError = new Label("&#x25CF; At least one <b>Filter</b> must be set", ContentMode.HTML);
        messageError = new Label("&#x25CF; At least one <b>Message</b> must be selected", ContentMode.HTML);
        scheduleInfo = new Label("", ContentMode.HTML);
        durationLabel = new Label("", ContentMode.HTML);
        errorHeader = new Label("The following settings are invalid. Please correct them to start a trace recording. ", ContentMode.HTML);

        // This style marks the error rows themselves; the validators give the caption labels the
        // same style name.
        nameError.setStyleName("hmq-invalid-field");
        endBeforeStartError.setStyleName("hmq-invalid-field");
        endInPastError.setStyleName("hmq-invalid-field");
        filterError.setStyleName("hmq-invalid-field");
        messageError.setStyleName("hmq-invalid-field");

        buildLayout();

    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // The window is added again on each click, and it is centred only once it is attached to
        // the UI.
        ui.addWindow(window);
        if (window.isAttached()) {
            window.center();
            window.bringToFront();
        }
        // Validation must run first: only on the valid path does updateSaveState read both dates
        // to format them.
        updateSaveState(validate());
    }

    private void updateSaveState(final boolean valid) {
        // Invalid settings leave only the cancel button, relabelled Ok and right-aligned, so the
        // dialog can only be dismissed.
        if (!valid) {
            iconLabel.setIcon(FontAwesome.WARNING);
            titleLabel.setValue("Invalid Trace Recording Settings");
            cancelButton.setCaption("Ok");
            buttonBar.setComponentAlignment(cancelButton,Alignment.MIDDLE_RIGHT);
            saveButton.setEnabled(false);
            saveButton.setVisible(false);
        } else {
            buttonBar.setComponentAlignment(cancelButton,Alignment.MIDDLE_LEFT);
            saveButton.setEnabled(true);
            saveButton.setVisible(true);
            cancelButton.setCaption("Cancel");
            iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);
            final String duration = UiUtils.formatTimeDifference(new LocalDateTime(startField.getValue()), new LocalDateTime(endField.getValue()));

            // The comparison is strict: a start equal to now or earlier is an immediate start and
            // gets the title Start Trace Recording?, while a start one second ahead gets Schedule.
            if (startField.getValue().after(LocalDateTime.now().toDate())) {
                titleLabel.setValue("Schedule Trace Recording?");
                final String startText = new LocalDateTime(startField.getValue()).toString("yyyy-MM-dd HH:mm:ss");
                final String endText = new LocalDateTime(endField.getValue()).toString("yyyy-MM-dd HH:mm:ss");
                scheduleInfo.setValue("Do you want schedule this trace recording from <b>" + startText +"</b> to <b>"+endText+"</b>");
                durationLabel.setValue("This trace will run for <b>"+duration+"</b>.");
                errorLayout.addComponent(scheduleInfo);
                errorLayout.addComponent(durationLabel);
                saveButton.setCaption("Schedule");
                saveButton.setIcon(FontAwesome.HOURGLASS_START);
            } else {
                titleLabel.setValue("Start Trace Recording?");
                durationLabel.setValue("If you start this trace recording it will run for the next <b>"+duration+"</b>.");
                errorLayout.addComponent(durationLabel);
                saveButton.setCaption("Start");
                saveButton.setIcon(FontAwesome.PLAY);
            }
        }
    }

    private boolean validate() {
        // Removing these two labels first means they appear only when updateSaveState adds them
        // back for a valid result, never next to error rows.
        errorLayout.removeComponent(scheduleInfo);
        errorLayout.removeComponent(durationLabel);

        // Each check is stored in its own variable before they are combined, so all four run and
        // every failing setting shows its row; a chained && would stop at the first failure.
        final boolean nameValid = validateName();
        final boolean datesValid = validateDates();
        final boolean filtersValid = validateFilters();
        final boolean messagesValid = validateMessages();
        final boolean valid = nameValid && datesValid && filtersValid && messagesValid;
        if (valid) {
            errorLayout.removeComponent(errorHeader);
        } else {
            // Index 0 puts the header above the error rows.
            errorLayout.addComponent(errorHeader,0);
        }
        return valid;
    }

    /**
     * The format is checked before the name is looked up in the service, so malformed names never
     * reach getTraceRecording. The duplicate branch overwrites nameError's text; isNameInvalid restores
     * the format text on the next run.
     */
    private boolean validateName() {
        if (isNameInvalid()) {
            nameCaption.addStyleName("hmq-invalid-field");
            errorLayout.addComponent(nameError);
            return false;
        } else if (service.getTraceRecording(nameField.getValue().trim()).isPresent()) {
            nameCaption.addStyleName("hmq-invalid-field");
            nameError.setValue("&#x25CF; A trace recording with the name <b>"+nameField.getValue()+"</b> already exists");
            errorLayout.addComponent(nameError);
            return false;
        } else {
            errorLayout.removeComponent(nameError);
            nameCaption.removeStyleName("hmq-invalid-field");
            return true;
        }
    }

    private boolean validateDates() {
        boolean valid = true;
        // before() is strict, so equal dates pass this check: a start of 10:00 and an end of 10:00
        // show no order error.
        if (endField.getValue().before(startField.getValue())) {
            endCaption.addStyleName("hmq-invalid-field");
            startCaption.addStyleName("hmq-invalid-field");
            errorLayout.addComponent(endBeforeStartError);
            valid = false;
        } else {
            errorLayout.removeComponent(endBeforeStartError);
            endCaption.removeStyleName("hmq-invalid-field");
            startCaption.removeStyleName("hmq-invalid-field");
        }

        // This check runs after the order check so that its endCaption style survives. When the
        // order passes, the else above strips the end style, and an end in the past adds it back
        // here. Both errors can be listed at once.
        if (endField.getValue().before(LocalDateTime.now().toDate())) {
            endCaption.addStyleName("hmq-invalid-field");
            errorLayout.addComponent(endInPastError);
            valid = false;
        } else {
            errorLayout.removeComponent(endInPastError);
        }
        return valid;
    }

    private boolean validateFilters() {
        // Fails only when both sets are empty; one client id or one topic filter is enough.
        if (clientIds.isEmpty() && topicFilters.isEmpty()) {
            filterCaption.addStyleName("hmq-invalid-field");
            errorLayout.addComponent(filterError);
            return false;
        } else {
            errorLayout.removeComponent(filterError);
            filterCaption.removeStyleName("hmq-invalid-field");
            return true;
        }

    }

    private boolean validateMessages() {
        if (messageTypes.isEmpty()) {
            messageCaption.addStyleName("hmq-invalid-field");
            errorLayout.addComponent(messageError);
            return false;
        } else {
            errorLayout.removeComponent(messageError);
            messageCaption.removeStyleName("hmq-invalid-field");
            return true;
        }
    }


    private boolean isNameInvalid() {
        final String name = nameField.getValue().trim();
        nameError.setValue("&#x25CF; <b>Name</b> must at least have a length of <b>3</b> characters. Only <b>Letters</b>, <b>numbers</b>, <b>underscores</b> and <b>dashes</b> are allowed");
        // Length is checked before the pattern, which also accepts the empty string. So "" and
        // "ab" fail here, while "a b c" passes the length check and fails the pattern.
        if (name.length() < 3) {
            return true;
        }
        final String pattern = "^[a-zA-Z0-9\\-_]*$";
        return !name.matches(pattern);
    }


    private void buildLayout() {

        // Stacks the title bar, then the error and info rows, then the button bar.
        final VerticalLayout popup = new VerticalLayout();
        popup.setStyleName("hmq-popup-layout");
        popup.setSpacing(true);


        final HorizontalLayout titleBar = new HorizontalLayout();
        titleBar.setWidth(100, Sizeable.Unit.PERCENTAGE);
        titleBar.setStyleName("hmq-popup-title");
        iconLabel = new Label();
        iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        titleLabel = new Label();
        titleLabel.setStyleName("hmq-clients-help-head");
        titleBar.addComponents(iconLabel, titleLabel, new CloseWindowButton(window, true, ""));


        errorLayout = new VerticalLayout();
        errorLayout.setStyleName("hmq-popup-content");


        final HorizontalLayout buttons = buildButtons();


        popup.addComponent(titleBar);
        popup.addComponent(errorLayout);
        popup.addComponent(buttons);

        window.setContent(popup);
        window.setStyleName("hmq-help");
        window.addStyleName("hmq-confirm-window");
        window.addStyleName("hmq-popup-save-trace");
        window.setClosable(true);
        window.setResizable(false);
        // Modal, with a fixed size and position, so the form behind it cannot be edited while the
        // dialog is open.
        window.setModal(true);
        window.setDraggable(false);
    }

    @NotNull
    private HorizontalLayout buildButtons() {
        saveButton = new Button();
        saveButton.addStyleName("hmq-content-button");
        saveButton.addStyleName("hmq-confirm-yes");
        saveButton.setIcon(FontAwesome.CHECK);
        saveButton.addClickListener(new Button.ClickListener() {

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // Builds the recording from the same fields that were validated. The name is
                // trimmed here just as in validation, so " abc " is saved as "abc".
                final TraceRecordings.TraceRecordingBuilder builder = new TraceRecordings.TraceRecordingBuilder();

                for (final String clientId : clientIds) {
                    builder.addClientId(clientId);
                }

                for (final String topicFilter : topicFilters) {
                    builder.addTopicFilter(topicFilter);
                }

                for (final Class messageType : messageTypes) {
                    builder.addMessageType(messageType);
                }

                builder.setName(nameField.getValue().trim());
                builder.setStart(new DateTime(startField.getValue()));
                builder.setEnd(new DateTime(endField.getValue()));
                // After the service takes the recording, the window closes and the unsaved flag is
                // cleared. A beforeunload script that returns no value is installed, where the
                // field listeners installed one returning false. The UI then navigates to the
                // recordings view.
                service.addRecording(builder.build());
                ui.removeWindow(window);
                window.close();
                changed.set(false);
                UiUtils.addBeforeUnloadScript(ui, "return;");
                ui.getNavigator().navigateTo("TraceRecordings");
            }
        });


        cancelButton = new Button("Cancel");
        cancelButton.addStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);
        cancelButton.addClickListener(new Button.ClickListener() {

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // Cancel, or Ok on invalid input, only closes the window; the form and the changed
                // flag are left as they are.
                ui.removeWindow(window);
                window.close();
            }
        });


        buttonBar = new ConfirmButtons(saveButton, cancelButton);
        return buttonBar;
    }

    @VisibleForTesting
    Window getWindow() {
        return window;
    }


    @VisibleForTesting
    VerticalLayout getErrorLayout() {
        return errorLayout;
    }
}
