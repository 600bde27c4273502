/*
 * Confirmation dialog for stopping one trace recording. Clicking the owning button opens a modal
 * window that is built once in the constructor and reused on every click. Stop passes the
 * recording given at construction to the service and then reloads the page. Cancel and the title
 * bar's close button only dismiss the window.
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

import webui.controls.CloseWindowButton;
import ui.confirm.ConfirmButtons;
import app.trace.recording.TraceRecording;
import app.trace.recording.TraceRecordingService;

public class TraceRecordingStopDialog implements Button.ClickListener {


    private final UI ui;
    private final Window window;
    /**
     * Fixed at construction, so each dialog instance can stop only this one recording.
     */
    private final TraceRecording recording;
    private final TraceRecordingService service;
    private VerticalLayout layout;
    @VisibleForTesting
    Button stopButton;
    @VisibleForTesting
    Button cancelButton;

    public TraceRecordingStopDialog(final UI ui, final TraceRecording recording, final TraceRecordingService service) {
        this.ui = ui;
        this.recording = recording;
        this.service = service;

        // Created before buildLayout, because the close button and the cancel handler both refer
        // to it.
        window = new Window();

        buildLayout();

    }

    @Override
    public void buttonClick(@Nullable final Button.ClickEvent event) {
        // The same window and content are added again on each click; center and bringToFront then
        // place it in the middle, above other windows.
        ui.addWindow(window);
        window.center();
        window.bringToFront();
    }

    private void buildLayout() {
        layout = new VerticalLayout();
        layout.setSpacing(true);


        final VerticalLayout popup = new VerticalLayout();
        popup.setStyleName("hmq-popup-layout");
        popup.setSpacing(true);


        final HorizontalLayout titleBar = new HorizontalLayout();
        titleBar.setWidth(100, Sizeable.Unit.PERCENTAGE);
        titleBar.setStyleName("hmq-popup-title");
        final Label iconLabel = new Label();
        iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        final Label titleLabel = new Label("Stop Trace Recording?");
        titleLabel.setStyleName("hmq-clients-help-head");
        titleBar.addComponents(iconLabel, titleLabel, new CloseWindowButton(window, true, ""));


        final VerticalLayout content = new VerticalLayout();
        content.setStyleName("hmq-popup-content");

        final Label info = new Label("Do you want to stop this trace recording?", ContentMode.HTML);
        content.addComponent(info);


        final HorizontalLayout buttons = buildButtons();


        popup.addComponent(titleBar);
        popup.addComponent(content);
        popup.addComponent(buttons);

        window.setContent(popup);
        window.setStyleName("hmq-help");
        window.addStyleName("hmq-confirm-window");
        window.setClosable(true);
        window.setResizable(false);
        // Modal, so the page behind it cannot be used until the dialog is dismissed.
        window.setModal(true);
        window.setDraggable(false);
    }

    @NotNull
    private HorizontalLayout buildButtons() {
        stopButton = new Button("Stop");
        stopButton.addStyleName("hmq-content-button");
        stopButton.addStyleName("hmq-confirm-yes");
        stopButton.setIcon(FontAwesome.STOP);
        stopButton.addClickListener(new Button.ClickListener() {

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // The stop is requested before the page reload, and the window is not removed
                // first; what the user sees next comes from the reloaded page.
                service.stopRecording(recording);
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
                // Cancel only dismisses the window and leaves the recording untouched.
                ui.removeWindow(window);
                window.close();
            }
        });

        return new ConfirmButtons(stopButton, cancelButton);
    }

    @VisibleForTesting
    Window getWindow() {
        return window;
    }
}
