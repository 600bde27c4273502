/*
 * Holds the application's fixed navigation table, built once in the constructor. It has three
 * parts: the visible top-level entries, one sub-menu group, and entries that can be reached by URL
 * but are not shown. findViewClass maps a URL parameter to a view class by searching these parts
 * in a fixed order. The navigator registers one view provider per entry, reading the entries
 * through the three getters. The outer list and map are Guava immutable collections.
 */
package app.web;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import component.Component2;

import app.menu.MenuItem;
import app.help.ClientDetailView;
import app.trace.view.TraceDetailView;
import app.trace.view.TraceRecordingsView;
import app.ui.dropped.AnalyticsIcons;
import app.ui.dropped.DroppedMessagesTab;
import app.view.ClientsView;
import app.view.ErrorView;
import app.view.LicenseView;
import app.view.PluginsView;
import app.view.ViewPage;

import dashboard3.DashboardView2;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry for menu entries (Menu and Submenu)
 */
@Component2
public class MenuRegistry {

    /**
     * Top-level entries, in the order they were added.
     */
    private final ImmutableList<MenuItem> mainMenu;

    private final ImmutableList<MenuItem> hiddenItems;

    /**
     * Maps each parent entry to its children; the parent is its own key object and is not one of
     * mainMenu's entries.
     */
    private final ImmutableMap<MenuItem, List<MenuItem>> subMenus;

    /**
     * The three builders do not depend on each other, so their order here does not matter.
     */
    public MenuRegistry() {
        this.mainMenu = createMainMenu();
        this.hiddenItems = createHiddenItems();
        this.subMenus = createSubMenus();
    }

    /**
     * Creates the main menu of the app
     * @return the main menu
     */
    private ImmutableList<MenuItem> createMainMenu() {

        ImmutableList.Builder<MenuItem> builder = ImmutableList.builder();

        MenuItem dashboardItem = new MenuItem(DashboardView2.ICON, "Dashboard", "Dashboard", DashboardView2.class, "dashboard-menu-entry");
        builder.add(dashboardItem);

        MenuItem clientsMenu = new MenuItem(ClientsView.icon, "Clients", "Clients", ClientsView.class, "clients-menu-entry");
        builder.add(clientsMenu);

        MenuItem licenseMenu = new MenuItem(LicenseView.icon, "License", "License", LicenseView.class, "license-menu-entry");
        builder.add(licenseMenu);

        MenuItem pluginsMenu = new MenuItem(PluginsView.icon, "Plugins", "Plugins", PluginsView.class, "plugins-menu-entry");
        builder.add(pluginsMenu);

        MenuItem traces = new MenuItem(TraceRecordingsView.ICON, "Trace Recordings", "TraceRecordings", TraceRecordingsView.class, "trace-menu-entry");
        builder.add(traces);

        return builder.build();
    }

    /**
     * Creates the sub menu of the app
     * @return the sub menus
     */
    private ImmutableMap<MenuItem, List<MenuItem>> createSubMenus() {

        ImmutableMap.Builder<MenuItem, List<MenuItem>> builder = ImmutableMap.builder();

        // The parent shares the "DroppedMessages" parameter and the view class with its only
        // child, so choosing either one opens the same view.
        MenuItem analyticsMenu = new MenuItem(AnalyticsIcons.ICON, "Analytics", "DroppedMessages", DroppedMessagesTab.class, "analytics-menu-entry");

        List<MenuItem> analyticsMenuItems = new ArrayList<>();
        // A null id is accepted here, because MenuItem checks only the title, URL parameter and
        // view class for null.
        MenuItem dropped = new MenuItem(DroppedMessagesTab.icon, "Dropped Messages", "DroppedMessages", DroppedMessagesTab.class, null);
        analyticsMenuItems.add(dropped);

        builder.put(analyticsMenu, analyticsMenuItems);

        return builder.build();
    }

    /**
     * Creates all items that must be registered as a view provider but which are not visible
     * @return the hidden items
     */
    private ImmutableList<MenuItem> createHiddenItems() {

        ImmutableList.Builder<MenuItem> builder = ImmutableList.builder();

        // Hidden entries have no icon; they exist so that views reached by link, such as a
        // client's detail page, still resolve.
        MenuItem clientDetail = new MenuItem(null, "ClientDetail", "ClientDetail", ClientDetailView.class, null);
        builder.add(clientDetail);

        MenuItem traceDetails = new MenuItem(null, "TraceDetails", "TraceDetails", TraceDetailView.class, null);
        builder.add(traceDetails);

        return builder.build();
    }

    /**
     * Resolves a URL parameter by exact, case-sensitive match. It checks main entries first, then
     * each sub-menu parent followed by that parent's children, then hidden entries. The first
     * match wins, and an unknown name such as "Foo" yields ErrorView.
     */
    public Class<? extends ViewPage> findViewClass(String urlParameter){

        // An empty parameter opens the dashboard, matching the navigator's default provider for
        // the empty name.
        if("".equals(urlParameter)){
            return DashboardView2.class;
        }

        for(MenuItem main : mainMenu){
            if(main.getUrlParameter().equals(urlParameter)){
                return main.getViewClass();
            }
        }

        // Once "DroppedMessages" matches the parent key here, the child with the same parameter is
        // never reached.
        for(MenuItem item : subMenus.keySet()){
            if(item.getUrlParameter().equals(urlParameter)){
                return item.getViewClass();
            }

            List<MenuItem> subItems = subMenus.get(item);
            for(MenuItem subItem : subItems){
                if(subItem.getUrlParameter().equals(urlParameter)){
                   return subItem.getViewClass();
                }
            }
        }

        for(MenuItem hidden : hiddenItems){
            if(hidden.getUrlParameter().equals(urlParameter)){
                return hidden.getViewClass();
            }
        }

        // Unknown names fall back to an error view instead of null, so callers that pass the
        // result to an injector need no null check.
        return ErrorView.class;
    }

    public ImmutableList<MenuItem> getMainMenu() {
        return mainMenu;
    }

    public ImmutableList<MenuItem> getHiddenItems() {
        return hiddenItems;
    }

    public ImmutableMap<MenuItem, List<MenuItem>> getSubMenus() {
        return subMenus;
    }
}
