/*
 * A Vaadin navigator that builds its view providers from the MenuRegistry, one per main, sub-menu
 * and hidden entry, plus a default dashboard provider and an error provider. Views are created
 * through the Guice injector so they receive their dependencies. The constructor runs the
 * superclass setup, stores the registry's collections, then registers the change listener and the
 * providers, in that order. On each view change the listener posts to the shared EventDispatcher:
 * the outgoing page before the change, then the incoming page and the SharedState singleton after
 * it.
 */
package app.web;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewProvider;
import com.vaadin.ui.ComponentContainer;

import app.menu.MenuItem;
import app.util.EventDispatcher;
import app.util.EventHolder;
import app.util.PayloadHolder;
import app.util.SharedState;
import app.view.ErrorView;
import app.view.ViewPage;

import dashboard3.DashboardView2;

import webui.MainUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The implementation of a {@link Navigator}.
 * Each view is registered via the URL parameter of its menu item.
 */
public class ViewNavigator extends Navigator {

    private final Injector injector;
    private final EventDispatcher eventBus;
    private final MenuRegistry menuRegistry;
    private final List<MenuItem> mainMenuItems;
    private final Map<MenuItem, List<MenuItem>> subMenuItems;
    private final List<MenuItem> hiddenItems;
    /**
     * Providers are collected here first and handed to the superclass together at the end of
     * registration; tests read this live list through getViewProviders.
     */
    private final List<ViewProvider> viewProviders;
    private ViewProvider errorProvider;
    private final MainUI ui;

    /**
     * The superclass constructor ties the navigator to the UI and the container; the registry
     * fields must be set before registration, which reads them.
     */
    public ViewNavigator(final MainUI ui, ComponentContainer container, final Injector injector, final EventDispatcher eventBus, MenuRegistry registry) {
        super(ui, container);

        this.ui = ui;
        this.injector = injector;
        this.eventBus = eventBus;

        this.menuRegistry = registry;
        this.mainMenuItems = menuRegistry.getMainMenu();
        this.hiddenItems = menuRegistry.getHiddenItems();
        this.subMenuItems = menuRegistry.getSubMenus();

        viewProviders = new ArrayList<>();

        registerViewChangeListener();
        registerViewProviders();

    }

    /**
     * Registers the view change listener to receive all view changes when the
     * content is about to be changed
     */
    private void registerViewChangeListener() {

        ViewChangeListener viewChangeListener = new ViewChangeHandler(menuRegistry, injector, eventBus, ui);
        addViewChangeListener(viewChangeListener);
    }

    /**
     * Registers all view providers
     */
    private void registerViewProviders() {

        addMenuProviders(mainMenuItems);

        // Sub-menu parents get their own providers as well as their children.
        addMenuProviders(Lists.newArrayList(subMenuItems.keySet()));

        for(List<MenuItem> items : subMenuItems.values()){
            addMenuProviders(items);
        }

        addMenuProviders(hiddenItems);

        registerErrorProvider();
        registerDefaultProvider();

        // Vaadin asks every provider for a view name and uses the longest match. For example,
        // "ClientDetail/abc" goes to the ClientDetail provider, with "abc" as the parameters.
        for(ViewProvider provider : viewProviders){
            addProvider(provider);
        }
    }

    private void registerErrorProvider(){

        errorProvider = new ErrorViewProvider(injector);

        setErrorProvider(errorProvider);
    }

    @NotNull
    private void registerDefaultProvider() {

        // The instance given to the superclass is created at registration time, but getView asks
        // the injector again, so what it returns depends on the view's Guice scope.
        ViewProvider defaultDashboardProvider = new StaticViewProvider("", injector.getInstance(DashboardView2.class)){
            @Override
            public View getView(String viewName) {
                View view = null;
                // Only the empty name maps to the dashboard; any other name gets null, leaving
                // that name to the other providers.
                if (viewName.isEmpty()) {
                    view = injector.getInstance(DashboardView2.class);
                }
                return view;
            }
        };
        viewProviders.add(defaultDashboardProvider);
    }

    private void addMenuProviders(List<MenuItem> menuItems){

        for(MenuItem item : menuItems){

            final Class<? extends ViewPage> viewClass = item.getViewClass();
            // getView is overridden so the view comes from the injector and not from a plain
            // constructor call on the class.
            ClassBasedViewProvider provider = new ClassBasedViewProvider(item.getUrlParameter(), viewClass) {
                @Override
                public View getView(String viewName) {

                    View view = null;
                    // The name must match exactly; any other name returns null, so this provider
                    // never supplies a view for another entry.
                    if (item.getUrlParameter().equals(viewName)) {
                        view = injector.getInstance(viewClass);
                    }
                    return view;
                }
            };
            viewProviders.add(provider);
        }
    }

    @VisibleForTesting
    List<ViewProvider> getViewProviders() {
        return viewProviders;
    }

    public ViewProvider getErrorProvider() {
        return errorProvider;
    }

    /**
     * Turns navigation into events on the dispatcher, posting one event before each view change
     * and one or two after it.
     */
    static class ViewChangeHandler implements ViewChangeListener {

        private final MenuRegistry menuRegistry;
        private final Injector injector;
        private final EventDispatcher eventBus;
        private final MainUI ui;

        ViewChangeHandler(MenuRegistry menuRegistry, Injector injector, EventDispatcher eventBus, MainUI ui) {
            this.menuRegistry = menuRegistry;
            this.injector = injector;
            this.eventBus = eventBus;
            this.ui = ui;
        }

        @Override
        public boolean beforeViewChange(ViewChangeEvent event) {

            View oldView = event.getOldView();
            if(ui != null){
                // The cast relies on every registered view being a ViewPage, as the registry's
                // classes and ErrorView are declared.
                PayloadHolder holder = new PayloadHolder((ViewPage)oldView);
                eventBus.post(holder);
            }
            // Returning true means this listener never blocks navigation.
            return true;
        }

        @Override
        public void afterViewChange(ViewChangeEvent event) {

            // The class is looked up again from the view name instead of taken from the new view,
            // so an unknown name yields ErrorView. Whether the injected page is the instance being
            // shown depends on its Guice scope.
            Class<? extends ViewPage> viewClass = menuRegistry.findViewClass(event.getViewName());
            ViewPage viewPage = injector.getInstance(viewClass);
            if(viewPage != null && ui != null){
                EventHolder holder = new EventHolder(viewPage);
                eventBus.post(holder);
            }
            // This is posted after every change, whether or not a page event was posted.
            eventBus.post(SharedState.getInstance());
        }
    }

    /**
     * Set as the navigator's error provider; it answers with the name "Error" for any state and
     * always supplies an ErrorView from the injector.
     */
    static class ErrorViewProvider implements ViewProvider{

        private final Injector injector;

        ErrorViewProvider(Injector injector){
            this.injector = injector;
        }

        @Override
        public String getViewName(String viewAndParameters) {
            // The input is ignored, so any navigation state that no other provider resolves maps
            // to this provider.
            return "Error";
        }

        @Override
        public View getView(String viewName) {

            return injector.getInstance(ErrorView.class);

        }
    }
}
