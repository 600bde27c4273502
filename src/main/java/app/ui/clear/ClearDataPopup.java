/*
 * Builds a modal confirmation window once, in the constructor, and shows it each time the button
 * carrying this listener is clicked. The window holds a heading with a close button, an
 * explanation, and a Cancel/Clear row. Cancel only removes the window. Clear hands the service,
 * the panel, the UI and this same window to a ClearDataClickListener, which clears the panel and
 * closes the window after the service call succeeds. Because the window is reused, every opening
 * shows the same components and listeners.
 */
package app.ui.clear;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import webinterface.metrics.DroppedMessageService;

import webui.controls.CloseWindowButton;

import ui.confirm.ConfirmButtons;

import app.ui.dropped.ClientDetailPanel;

public class ClearDataPopup implements Button.ClickListener {

    private final DroppedMessageService service;
    private final ClientDetailPanel droppedMessagesPanel;

    @VisibleForTesting
    Button cancelButton;
    @VisibleForTesting
    Button clearButton;

    /**
     * Built once by buildWindow and never replaced, so every opening shows the same instance.
     */
    private Window window;
    private final UI ui;

    public ClearDataPopup(DroppedMessageService service, ClientDetailPanel droppedMessagesPanel, UI ui) {
        this.service = service;
        this.droppedMessagesPanel = droppedMessagesPanel;
        this.ui = ui;
        buildWindow();
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {

        // The reused instance is attached again on each click; center and bringToFront run after
        // it is attached.
        ui.addWindow(window);
        window.center();
        window.bringToFront();
    }


    private void buildWindow() {

        // The window must exist before createButtonRow runs, because createClearButton passes this
        // field to the ClearDataClickListener; building the row first would hand that listener
        // null.
        window = new Window();

        window.setStyleName("hmq-help");
        window.addStyleName("hmq-confirm-window");

        VerticalLayout windowLayout = new VerticalLayout();
        windowLayout.setStyleName("hmq-popup-layout");
        windowLayout.setSpacing(true);

        // Heading
        HorizontalLayout headingLayout = new HorizontalLayout();
        headingLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headingLayout.setStyleName("hmq-popup-title");
        Label headingIcon = new Label();
        headingIcon.setIcon(FontAwesome.QUESTION_CIRCLE);
        headingIcon.setStyleName("hmq-clients-help-head");
        Label headingText = new Label("Clear All Data?");
        headingText.setStyleName("hmq-clients-help-head");
        CloseWindowButton closeButton = new CloseWindowButton(window, true, "OK");
        headingLayout.addComponents(headingIcon, headingText, closeButton);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setStyleName("hmq-popup-content");
        // ContentMode.HTML makes the two br tags render as line breaks; the second label is plain
        // text.
        Label headingLabel = new Label("Do you want to clear all tables? <br/><br/>", ContentMode.HTML);
        Label msgLabel = new Label("All current information about dropped messages displayed in the tables below will be cleared and can not be recovered");

        contentLayout.addComponent(headingLabel);
        contentLayout.addComponent(msgLabel);

        // Confirm / Cancel Buttons
        HorizontalLayout buttonLayout = createButtonRow();

        windowLayout.addComponent(headingLayout);
        windowLayout.addComponent(contentLayout);
        windowLayout.addComponent(buttonLayout);

        window.setContent(windowLayout);
        // Modal keeps the rest of the page blocked while the window is open; closable also lets
        // the user dismiss it from the window's own close control.
        window.setClosable(true);
        window.setResizable(false);
        window.setModal(true);
        window.setDraggable(false);
    }

    @NotNull
    private HorizontalLayout createButtonRow() {
        // Both create methods assign the button fields, so they must run before those fields are
        // added to the row below.
        createClearButton();
        createCancelButton();
        HorizontalLayout buttonRow = new HorizontalLayout();
        buttonRow.setSpacing(true);
        buttonRow.setSizeFull();
        buttonRow.setStyleName("hmq-confirm-buttons");
        // Cancel goes to the left edge and Clear to the right edge of the full-size row.
        buttonRow.addComponents(cancelButton, clearButton);
        buttonRow.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
        buttonRow.setComponentAlignment(clearButton, Alignment.MIDDLE_RIGHT);
        return buttonRow;
    }

    private void createCancelButton() {

        cancelButton = new Button("Cancel");
        cancelButton.addStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);
        cancelButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(@Nullable Button.ClickEvent event) {
                // This only dismisses the window; the same instance stays ready for the next click
                // on the opening button.
                ui.removeWindow(window);
                window.close();
            }
        });
    }

    private void createClearButton() {

        clearButton = new Button("Clear");
        clearButton.addStyleName("hmq-content-button");
        clearButton.addStyleName("hmq-confirm-yes");
        clearButton.setIcon(FontAwesome.TRASH_O);
        // The listener keeps the window reference taken here, which is why window must already be
        // set when this runs.
        clearButton.addClickListener(new ClearDataClickListener(service, droppedMessagesPanel, ui, window));
    }

    @VisibleForTesting
    Window getWindow() {
        return window;
    }

}
