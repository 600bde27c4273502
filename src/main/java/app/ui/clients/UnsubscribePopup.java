/*
 * Builds a modal confirmation window for removing one client's subscription to a topic and shows
 * it when the button carrying this listener is clicked. The window and its two buttons are built
 * once in the constructor. The UI is taken from the clicked button on each opening, and the click
 * handlers are attached only on the first opening. Confirming asks the AsyncSubscriptionStore to
 * remove the subscription and reloads the page once that has finished; cancelling only removes the
 * window.
 */
package app.ui.clients;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.html.HtmlEscapers;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.services.AsyncSubscriptionStore;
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

public class UnsubscribePopup implements Button.ClickListener {


    private final AsyncSubscriptionStore subscriptionStore;
    private final String clientId;
    private final String topic;
    private Button unsubscribeButton;
    private Button cancelButton;
    private Window window;
    /**
     * This field is set on every opening from the clicked button, so it is null until the first
     * click. The handlers read it when they run, so they always use the UI of the latest opening.
     */
    private UI ui;

    public UnsubscribePopup(AsyncSubscriptionStore subscriptionStore, String clientId, String topic) {
        this.subscriptionStore = subscriptionStore;
        this.clientId = clientId;
        this.topic = topic;
        buildWindow();
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {

        ui = event.getButton().getUI();
        ui.addWindow(window);
        window.center();
        window.bringToFront();
        // The buttons keep the listeners of an earlier opening, so they are added once only.
        if (!unsubscribeButton.getListeners(Button.ClickEvent.class).isEmpty()) {
            return;
        }

        // With the direct executor, the listener runs on whichever thread completes the removal
        // future, so the reload goes through ui.access, which runs it with the session locked.
        unsubscribeButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {

                // The page is reloaded once the removal has finished, so it no longer shows it.
                subscriptionStore.removeSubscription(clientId, topic).addListener(() -> ui.access(() ->
                        ui.getPage().reload()), MoreExecutors.directExecutor());
            }
        });

        cancelButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The window is only detached; it stays built for the next opening.
                ui.removeWindow(window);
                window.close();
            }
        });
    }


    private void buildWindow() {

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
        Label headingText = new Label("Unsubscribe?");
        headingText.setStyleName("hmq-clients-help-head");
        CloseWindowButton closeButton = new CloseWindowButton(window, true, "");
        headingLayout.addComponents(headingIcon, headingText, closeButton);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setStyleName("hmq-popup-content");

        // The topic goes through String.valueOf, so a null topic shows as the word null. Escaping
        // keeps characters such as < or & from being read as markup in HTML mode.
        Label headingLabel = new Label("Do you want to unsubscribe from this topic?<br/><br/>", ContentMode.HTML);
        // the topic comes from clients, so it is escaped before it goes into HTML
        Label msgLabel = new Label("<b>Topic</b><br/>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(topic)), ContentMode.HTML);
        msgLabel.setStyleName("hmq-confirm-info");

        contentLayout.addComponent(headingLabel);
        contentLayout.addComponent(msgLabel);

        // Confirm / Cancel Buttons
        HorizontalLayout buttonLayout = createButtons();

        windowLayout.addComponent(headingLayout);
        windowLayout.addComponent(contentLayout);
        windowLayout.addComponent(buttonLayout);

        window.setContent(windowLayout);
        window.setClosable(true);
        window.setResizable(false);
        window.setModal(true);
        window.setDraggable(false);
    }


    @NotNull
    private HorizontalLayout createButtons() {


        unsubscribeButton = new Button("Unsubscribe");
        unsubscribeButton.addStyleName("hmq-content-button");
        unsubscribeButton.addStyleName("hmq-confirm-yes");
        unsubscribeButton.setIcon(FontAwesome.CHECK_CIRCLE);

        cancelButton = new Button("Cancel");
        cancelButton.addStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);

        // ConfirmButtons is returned as the row holding both buttons; their handlers are attached
        // in buttonClick, not here.
        return new ConfirmButtons(unsubscribeButton, cancelButton);
    }

    @VisibleForTesting
    Window getWindow() {
        return window;
    }

}
