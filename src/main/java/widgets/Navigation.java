/*
 * Builds the side menu once, in the constructor, from what the injected MenuRegistry returns at
 * that moment. Every button gets the same event dispatcher. The inner layout holds all the
 * buttons, while the logo sits directly in this layout ahead of it.
 */
package widgets;

import com.vaadin.ui.CssLayout;

import app.menu.MenuItem;
import app.util.EventDispatcher;

import app.web.MenuRegistry;

import webui.controls.MenuButton;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The side menu: the logo and one MenuButton per main menu item, each submenu parent followed by
 * its children.
 */
public class Navigation extends CssLayout {

    @Inject
    Navigation(final MenuRegistry registry, final EventDispatcher eventBus) {
        setPrimaryStyleName("valo-menu");
        addStyleName("valo-menu-part");
        addStyleName("hmq-sidebar");
        setHeight(100, Unit.PERCENTAGE);
        addComponent(new LogoImage("hmq-logo"));

        final CssLayout menuItems = new CssLayout();
        menuItems.setPrimaryStyleName("valo-menuitems");
        menuItems.addStyleName("hmq-menu-items");
        for (final MenuItem item : registry.getMainMenu()) {
            menuItems.addComponent(new MenuButton(item, eventBus));
        }
        // Submenu groups come after all main menu items, in the iteration order of the map that
        // getSubMenus returns.
        for (final Map.Entry<MenuItem, List<MenuItem>> subMenu : registry.getSubMenus().entrySet()) {
            final MenuButton parent = new MenuButton(subMenu.getKey(), eventBus);
            menuItems.addComponent(parent);
            for (final MenuItem item : subMenu.getValue()) {
                // Each child uses the four-argument MenuButton constructor with true and the
                // parent button created just above, which ties the child to that parent.
                menuItems.addComponent(new MenuButton(item, eventBus, true, parent));
            }
        }
        addComponent(menuItems);
    }
}
