package app.ui.navigation;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import webui.controls.CloseWindowButton;

import app.web.UiUtils;

import ui.confirm.ConfirmButtons;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Guards one departure from the current view: every view change is cancelled while the shared flag
 * is set, and a modal warning asks whether to leave. After the first change that goes through, the
 * listener removes itself.
 */
public class UnsavedChangesGuard implements ViewChangeListener {

    private final UI ui;
    /**
     * This flag is shared with the caller that sets it. It is cleared here only when the user
     * confirms leaving.
     */
    private final AtomicBoolean unsaved;
    private final Navigator navigator;
    /**
     * Holds the target of the most recent vetoed change. Each new attempt overwrites it, so "yes"
     * always goes to the view the user tried last.
     */
    private String viewName;

    @VisibleForTesting
    Button yesButton;
    Button noButton;

    public UnsavedChangesGuard(UI ui, AtomicBoolean unsaved) {
        this.ui = ui;
        this.navigator = ui.getNavigator();
        this.unsaved = unsaved;

    }

    @Override
    public boolean beforeViewChange(ViewChangeEvent event) {

        // The target is stored before the check so the yes button can later navigate to it.
        this.viewName = event.getViewName();
        // Returning false from beforeViewChange cancels the change, so the result of the check is
        // inverted.
        return !showWarningIfUnsaved();
    }

    @Override
    public void afterViewChange(ViewChangeEvent event) {
        // Once a change has gone through, this guard deregisters. A later view that needs
        // protection must register its own instance.
        navigator.removeViewChangeListener(this);
    }

    /**
     * If the user has unsaved data opens a warning popup asking, if the user really wants
     * to leave the current view. If unsaved data is true, the method will always return true, meaning
     * that the view navigation is always blocked, because the user has to either delete the unsaved data
     * or leave the view but must never be allowed to leave without having received a warning.
     * If unsaved data is false, the view navigation will not be blocked and the method returns false.
     *
     * @return false if we don't have unsaved data and true otherwise.
     */
    private boolean showWarningIfUnsaved() {
        if (unsaved.get()) {
            // Without a UI the change is still blocked, but no warning appears.
            if (ui != null) {
                Window warningPopup = buildWarningWindow();
                ui.addWindow(warningPopup);
                // Centering and raising are applied only if addWindow actually attached the
                // window.
                if (warningPopup.isAttached()) {
                    warningPopup.center();
                    warningPopup.bringToFront();
                }
            }
            return true;
        }
        return false;
    }


    @NotNull
    private Window buildWarningWindow() {
        Window window = new Window();
        VerticalLayout warningLayout = new VerticalLayout();
        warningLayout.setStyleName("hmq-popup-layout");
        warningLayout.setSpacing(true);

        HorizontalLayout headingLayout = new HorizontalLayout();
        headingLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headingLayout.setStyleName("hmq-popup-title");
        Label headingIcon = new Label();
        headingIcon.setIcon(FontAwesome.WARNING);
        headingIcon.setStyleName("hmq-clients-help-head");
        Label headingLabel = new Label("Unsaved Data !");
        headingLabel.setStyleName("hmq-clients-help-head");
        CloseWindowButton closeButton = new CloseWindowButton(window, true, "");
        headingLayout.addComponents(headingIcon, headingLabel, closeButton);

        // Confirm / Cancel Buttons
        HorizontalLayout buttonLayout = createButtons(window);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setSpacing(true);
        contentLayout.setStyleName("hmq-popup-content");
        Label questionLabel = new Label("Do you want to leave this page?");
        Label infoLabel = new Label("All unsaved data will be lost.");

        contentLayout.addComponents(questionLabel, infoLabel);
        warningLayout.addComponent(headingLayout);
        warningLayout.addComponent(contentLayout);
        warningLayout.addComponent(buttonLayout);

        window.setContent(warningLayout);
        window.setStyleName("hmq-help");
        window.addStyleName("hmq-confirm-window");
        window.addStyleName("hmq-unsaved-check");
        window.setClosable(true);
        window.setResizable(false);
        window.setModal(true);
        window.setDraggable(false);
        return window;
    }


    @NotNull
    private HorizontalLayout createButtons(Window popup) {


        // Both buttons are rebuilt for every warning, so the fields always refer to the newest
        // popup.
        yesButton = new Button("yes");
        yesButton.addStyleName("hmq-content-button");
        yesButton.addStyleName("hmq-confirm-yes");
        yesButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The flag must be cleared before navigateTo. Otherwise beforeViewChange would
                // veto the navigation again and open another warning.
                unsaved.set(false);
                popup.close();
                ui.removeWindow(popup);
                // The page's before-unload script is reset along with the flag, because the
                // unsaved data is being given up.
                UiUtils.addBeforeUnloadScript(ui, "return;");
                navigator.navigateTo(viewName);
            }
        });

        noButton = new Button("no");
        noButton.addStyleName("hmq-content-button");
        noButton.addStyleName("hmq-confirm-no");
        noButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // "No" only closes the popup. The flag stays set, so the next navigation attempt
                // warns again.
                ui.removeWindow(popup);
                popup.close();
            }
        });

        return new ConfirmButtons(yesButton, noButton);
    }


}
