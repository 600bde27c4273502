/*
 * A menu button that navigates the MainUI's navigator to its item's URL parameter when clicked.
 * Each instance registers on the event dispatcher. On every EventHolder event that carries a
 * ViewPage, each attached button adds or removes the "selected" style depending on whether the
 * view matches its own view class. A sub-menu button that matches also marks its parent button as
 * selected. Every button starts out selected until the first event clears the ones that don't
 * match.
 */
package webui.controls;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import app.util.EventDispatcher;
import app.util.EventHolder;

import app.view.ViewPage;

import app.menu.MenuItem;

import webui.MainUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuButton extends Button {
    private final Class<? extends ViewPage> menuViewClass;
    /**
     * Null until this button is clicked. It is then set to the clicked component's connector id,
     * which matchesView compares with this button's current connector id.
     */
    private String selectedConnectorId;
    private final String viewName;
    private final boolean subMenu;
    /**
     * Dereferenced only when subMenu is true, so sub-menu buttons need a non-null parent. The
     * one-argument-pair constructor passes null and false.
     */
    private final MenuButton parentMenu;
    private static final Logger logger = LoggerFactory.getLogger(MenuButton.class);

    public MenuButton(@NotNull final MenuItem menuItem, @NotNull final EventDispatcher eventBus) {
        this(menuItem, eventBus, false, null);
    }

    public MenuButton(@NotNull final MenuItem menuItem, @NotNull final EventDispatcher eventBus, boolean subMenu, MenuButton parentMenu) {
        Preconditions.checkNotNull(menuItem);
        Preconditions.checkNotNull(eventBus);

        this.menuViewClass = menuItem.getViewClass();
        this.viewName = menuItem.getUrlParameter();
        this.subMenu = subMenu;
        this.parentMenu = parentMenu;

        final String id = menuItem.getId();
        setPrimaryStyleName("valo-menu-item");
        addStyleName("hmq-menu-item");
        // Every button starts as selected. The first view event removes the style from the buttons
        // that don't match.
        addStyleName("selected");

        if(subMenu){
            addStyleName("hmq-sub-menu-item");
        }

        // The item id, when present, is added as an extra style name.
        if (id != null) {
            addStyleName(id);
        }
        setIcon(menuItem.getIcon());
        setCaption(menuItem.getTitle());

        // Registering lets the @Subscribe method handleEvent receive events dispatched on this
        // bus.
        eventBus.register(this);

        addClickListener(new MenuClickListener());
    }

    private class MenuClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(final ClickEvent event) {

            Preconditions.checkNotNull(event, "Clickevent must not be null");

            Component component = event.getComponent();

            // A click from a component that has no UI (for example, a detached one) is ignored.
            if (component == null || component.getUI() == null) {
                return;
            }

            final UI ui = component.getUI();

            if (ui instanceof MainUI) {
                final MainUI webinterfaceUI = (MainUI) ui;
                // The id is stored before navigateTo, so it is already set for any view event that
                // follows.
                selectedConnectorId = component.getConnectorId();
                webinterfaceUI.getNavigator().navigateTo(viewName);
            } else {
                // For any other UI class the click only logs a warning and does not navigate.
                logger.warn("MenuButton has wrong UIClass:" + ui.getClass() + "; Expected: WebinterfaceUI.class");
            }
        }
    }

    @Subscribe
    public void handleEvent(@NotNull final EventHolder event) {
        Preconditions.checkNotNull(event, "Event must not be null");

        final ViewPage view = event.getPayload();

        // Detached buttons ignore the event and keep their current style.
        if (isAttached()) {
            if (matchesView(view, this.getConnectorId())) {
                // This only ever adds "selected" to the parent. It is removed when the parent's
                // own handler finds no match.
                if(subMenu){
                    parentMenu.addStyleName("selected");
                }

                addStyleName("selected");
            } else {
                removeStyleName("selected");
            }
        }
    }

    /**
     * Compares view classes by canonical name, with two exceptions. A ClientsView entry also
     * matches ClientDetailView, and a TraceRecordingsView entry also matches TraceDetailView. For
     * example, a ClientsView button receiving a ClientDetailView event stays selected.
     */
    private boolean matchesView(final ViewPage view, final String connectorId) {
        boolean selected = selectedConnectorId != null && selectedConnectorId.equals(connectorId);
        boolean firstSelection = selectedConnectorId == null;
        boolean nameMatches = menuViewClass.getCanonicalName().equals(view.getClass().getCanonicalName());

        // Detail views keep their list view's menu entry selected
        if(!nameMatches && menuViewClass.getSimpleName().equals("ClientsView") && view.getClass().getSimpleName().equals("ClientDetailView")) {
            nameMatches = true;
        }

        if(!nameMatches && menuViewClass.getSimpleName().equals("TraceRecordingsView") && view.getClass().getSimpleName().equals("TraceDetailView")) {
            nameMatches = true;
        }

        // A name match counts only if the button was never clicked or its stored connector id
        // equals its current one.
        return (selected || firstSelection) && nameMatches;
    }


    /**
     * For testing only
     */
    @VisibleForTesting
    void setSelectedConnectorId(final String selectedConnectorId) {
        this.selectedConnectorId = selectedConnectorId;
    }
}
