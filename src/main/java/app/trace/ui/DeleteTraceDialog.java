/*
 * Builds a modal delete-confirmation window once, in the constructor, and shows it each time this
 * listener fires. The Delete button calls the recording service's delete for the trace given at
 * construction and then reloads the page. The Cancel button removes the window from the UI and
 * closes it. The UI, service and trace are kept in fields so the button listeners created in
 * createButtons can reach them.
 */
package app.trace.ui;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.trace.recording.TraceRecording;
import app.trace.recording.TraceRecordingService;
import webui.controls.CloseWindowButton;
import ui.confirm.ConfirmButtons;

public class DeleteTraceDialog implements Button.ClickListener {

    private final UI ui;

    private final TraceRecordingService deleteHandler;

    private final TraceRecording trace;

    private VerticalLayout layout;

    private final Window window;

    @VisibleForTesting
    Button deleteButton;

    @VisibleForTesting
    Button cancelButton;

    public DeleteTraceDialog(final UI ui, final TraceRecordingService deleteHandler, final TraceRecording trace) {
        this.ui = ui;
        this.deleteHandler = deleteHandler;
        this.trace = trace;
        // The window must exist before buildPopup runs, because buildPopup passes it to the close
        // button and sets its content.
        this.window = new Window();
        buildPopup();
    }

    @Override
    public void buttonClick(@Nullable final Button.ClickEvent event) {
        // Each click adds the same window instance, so reopening the dialog shows the content
        // built once in the constructor rather than a fresh popup.
        ui.addWindow(window);
        window.center();
        window.bringToFront();
    }

    /**
     * Assembles a title row, a message row and the confirm buttons into one layout, then styles
     * the window and sets its behaviour flags.
     */
    private void buildPopup() {
        layout = new VerticalLayout();
        layout.setSpacing(true);

        final VerticalLayout popup = new VerticalLayout();
        popup.setStyleName("hmq-popup-layout");
        popup.setSpacing(true);

        final HorizontalLayout titleRow = new HorizontalLayout();
        titleRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        titleRow.setStyleName("hmq-popup-title");
        final Label iconLabel = new Label();
        iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        final Label titleLabel = new Label("Delete Trace Recording?");
        titleLabel.setStyleName("hmq-clients-help-head");
        titleRow.addComponents(iconLabel, titleLabel, new CloseWindowButton(window, true, ""));

        final VerticalLayout contentRow = new VerticalLayout();
        contentRow.setStyleName("hmq-popup-content");

        contentRow.addComponent(new Label("Do you want to delete this trace recording?", ContentMode.HTML));

        // createButtons also assigns the deleteButton and cancelButton fields, so it must run
        // before tests or callers read them.
        final HorizontalLayout buttonRow = createButtons();
        popup.addComponent(titleRow);
        popup.addComponent(contentRow);
        popup.addComponent(buttonRow);
        window.setContent(popup);

        window.setStyleName("hmq-help");
        window.addStyleName("hmq-confirm-window");
        window.setClosable(true);
        window.setResizable(false);
        // Modal with closing allowed but no dragging or resizing, so the user has to answer or
        // dismiss the dialog before using the rest of the UI.
        window.setModal(true);
        window.setDraggable(false);
    }

    @NotNull
    private HorizontalLayout createButtons() {
        deleteButton = new Button("Delete");
        deleteButton.addStyleName("hmq-content-button");
        deleteButton.addStyleName("hmq-confirm-yes");
        deleteButton.setIcon(FontAwesome.TRASH);
        deleteButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // The page is reloaded right after the delete, so the window is not closed here;
                // the reload replaces the whole view, including the removed recording.
                deleteHandler.delete(trace);
                ui.getPage().reload();
            }
        });

        cancelButton = new Button("Cancel");
        cancelButton.addStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);
        cancelButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // Cancel detaches the window from the UI and closes it without touching the trace.
                ui.removeWindow(window);
                window.close();
            }
        });

        // ConfirmButtons is returned as a HorizontalLayout, so it is a HorizontalLayout holding
        // the two buttons.
        return new ConfirmButtons(deleteButton, cancelButton);
    }

    @VisibleForTesting
    Window getWindow() {
        return window;
    }
}
