/*
 * Builds a modal confirmation window for disconnecting one client and shows it when the button
 * carrying this listener is clicked. The window, its buttons and an LWT checkbox are created once
 * in the constructor. The click handlers are attached only on the first opening and kept for later
 * ones. Confirming calls AsyncClientService.disconnectClient with the client id and a flag taken
 * from the checkbox, then reloads the page; cancelling only removes the window.
 */
package app.ui.clients;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.services.AsyncClientService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import webui.controls.CloseWindowButton;

import ui.confirm.ConfirmButtons;

public class DisconnectClientPopup implements Button.ClickListener {

    private final UI ui;
    private final String clientId;
    /**
     * When true, an extra label warns that the client's session data will be deleted.
     */
    private final boolean showSessionWarning;
    /**
     * Sets both the checkbox's starting value and whether the user may change it.
     */
    private final boolean lwtEnabled;
    private final AsyncClientService clientService;

    private Button disconnectButton;
    private Button cancelButton;
    private CheckBox lwtCheckBox;
    private Window window;

    public DisconnectClientPopup(UI ui, String clientId, boolean showSessionWarning, boolean lwtEnabled, AsyncClientService clientService) {
        this.ui = ui;
        this.clientId = clientId;
        this.showSessionWarning = showSessionWarning;
        this.lwtEnabled = lwtEnabled;
        this.clientService = clientService;
        buildWindow();
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ui.addWindow(window);
        window.center();
        window.bringToFront();
        // The buttons keep the listeners of an earlier opening, so they are added once only.
        if (!disconnectButton.getListeners(Button.ClickEvent.class).isEmpty()) {
            return;
        }

        disconnectButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {

                // The second argument is the inverse of the checkbox: checked passes false and
                // unchecked passes true. The page reload follows at once, without waiting on the
                // call.
                clientService.disconnectClient(clientId, !lwtCheckBox.getValue());
                ui.getPage().reload();
            }
        });

        cancelButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                ui.removeWindow(window);
                window.close();
            }
        });
    }


    private void buildWindow() {

        window = new Window();
        VerticalLayout windowLayout = new VerticalLayout();
        windowLayout.setStyleName("hmq-popup-layout");
        windowLayout.setSpacing(true);


        window.setStyleName("hmq-help");
        window.addStyleName("hmq-confirm-window");

        // Heading
        HorizontalLayout headingLayout = new HorizontalLayout();
        headingLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headingLayout.setStyleName("hmq-popup-title");
        Label headingIcon = new Label();
        headingIcon.setIcon(FontAwesome.QUESTION_CIRCLE);
        headingIcon.setStyleName("hmq-clients-help-head");
        Label headingText = new Label("Disconnect client?");
        headingText.setStyleName("hmq-clients-help-head");
        CloseWindowButton closeButton = new CloseWindowButton(window, true, "");
        headingLayout.addComponents(headingIcon, headingText, closeButton);


        // Confirm / Cancel Buttons
        HorizontalLayout buttonLayout = createButtons();

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setStyleName("hmq-popup-content");
        Label headingLabel = new Label("Do you want to disconnect this client?<br/><br/>", ContentMode.HTML);
        contentLayout.addComponent(headingLabel);

        windowLayout.addComponent(headingLayout);
        if (showSessionWarning) {
            Label msgLabel = new Label("If you disconnect this client, all session data will be deleted");
            msgLabel.setStyleName("hmq-confirm-info");
            contentLayout.addComponent(msgLabel);
        }
        // lwtCheckBox is created by createButtons above, so that call must stay before this line
        // or null would be added.
        contentLayout.addComponent(lwtCheckBox);

        // The content and the button row follow the heading in this order, giving heading,
        // question, optional session warning, checkbox, buttons.
        windowLayout.addComponents(contentLayout, buttonLayout);

        window.setContent(windowLayout);
        window.setClosable(true);
        window.setResizable(false);
        window.setModal(true);
        window.setDraggable(false);
    }


    @NotNull
    private HorizontalLayout createButtons() {


        lwtCheckBox = new CheckBox("Publish LWT");
        // With LWT off, the box starts unchecked and is disabled, so the user cannot check it and
        // disconnectClient always gets true.
        lwtCheckBox.setValue(lwtEnabled);
        if (!lwtEnabled) {
            lwtCheckBox.setEnabled(false);
        }

        disconnectButton = new Button("Disconnect");
        disconnectButton.addStyleName("hmq-content-button");
        disconnectButton.addStyleName("hmq-confirm-yes");
        disconnectButton.setIcon(FontAwesome.STOP_CIRCLE_O);

        cancelButton = new Button("Cancel");
        cancelButton.addStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);

        // ConfirmButtons is returned as the HorizontalLayout row holding both buttons; their
        // handlers are attached later, in buttonClick.
        return new ConfirmButtons(disconnectButton, cancelButton);
    }

    @VisibleForTesting
    Window getWindow() {
        return window;
    }

}
