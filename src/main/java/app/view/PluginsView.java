/*
 * Builds the plugins page synchronously on the calling thread: a full-size root layout from
 * createRootLayout with a content layout that lists the plugins from the registry in a table, or
 * shows an HTML hint when none are installed. Unlike the other views it does not use its executor
 * for building. It returns an already completed future, which succeeds with the root or fails with
 * the exception thrown while building. The executor passed in is kept only by the superclass.
 */
package app.view;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;

import app.web.ContentLoader;

import app.webinterface.executor.FrontendExecutor;

import widgets.HeaderBar;

import widgets.PluginTable;

import app.plugin.Plugin;

import app.plugin.PluginRegistry;

import java.util.Set;

import javax.inject.Inject;

/**
 * Content View for Plugins where one can add new plugins and see also currently installed plugins.
 */
public class PluginsView extends AbstractView {

    public static final String viewName = "Plugins";
    public static final Resource icon = FontAwesome.PLUG;

    public static final String menuEntryId = "plugins-menu-entry";
    public static final String id = "Plugins";
    private static final String titleText = "Plugins";
    private static final String titleStyle = "hmq-title";

    private static final int sortOrder = 6;

    /**
     * Source of the installed plugins, queried on every loadContent call.
     */
    private PluginRegistry pluginRegistry;
    private  CssLayout rootLayout;
    private VerticalLayout contentLayout;
    /**
     * Only assigned when at least one plugin is present.
     */
    private PluginTable pluginTable;

    @Inject
    PluginsView(HeaderBar header, ContentLoader contentLoader, EventDispatcher eventBus, PluginRegistry pluginRegistry, final @FrontendExecutor ListeningExecutorService executor) {
       super(header, contentLoader, eventBus, executor);
       this.pluginRegistry = pluginRegistry;
    }

    @Override
    public ListenableFuture<Component> loadContent() {

        try {

        rootLayout = createRootLayout();
        // Overrides the undefined size set by createRootLayout so the page fills its container.
        rootLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        rootLayout.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);



        contentLayout = new VerticalLayout();
        contentLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        contentLayout.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        contentLayout.setId("hmq-content");

            //Logic to display what is needed on the content Layout
            final Set<Plugin> plugins = pluginRegistry.getPlugins();

            // Must run after contentLayout exists, since both branches of showPlugins add to it.
            showPlugins(plugins);

            rootLayout.addComponent(contentLayout);
            rootLayout.setId(id);

            // Already complete, so callbacks registered on it run as soon as they are added.
            return  Futures.immediateFuture(rootLayout);

        } catch (Exception e) {

            return  Futures.immediateFailedFuture(e);
        }
    }

    /**
     * An empty set shows the hint instead of an empty table.
     */
    private void showPlugins(Set<Plugin> plugins) {
        if (plugins.isEmpty()) {
            showNoPluginsMessage();
            return;
        }

        pluginTable = new PluginTable();
        for (Plugin plugin : plugins) {
            // Each plugin gets a new row whose Name, Author and Version properties are filled from
            // it.
            Object id = pluginTable.addItem();
            Item item = pluginTable.getItem(id);

            item.getItemProperty("Name").setValue(plugin.getName());
            item.getItemProperty("Author").setValue(plugin.getAuthor());
            item.getItemProperty("Version").setValue(plugin.getVersion());
        }
        // One row more than the plugin count, e.g. 3 plugins give a page length of 4, so every row
        // is visible at once.
        pluginTable.setPageLength(plugins.size() + 1);
        contentLayout.addComponent(pluginTable);
    }

    private void showNoPluginsMessage() {
        final Label noPluginsLabel = new Label("<p>No plugins installed.<p>" +
                " If you are interested in expanding the capability of your broker" +
                " <a href=\"http://www.brokerline.example/plugins/\" target=\"_blank\">visit our Brokerline Plugins store</a>." +
                " <br>You can also visit our <a href=\"http://www.brokerline.example/docs/plugins/latest/\" target=\"_blank\">Plugin Developer Guide</a>" +
                " to write the plugins that you need for your products.");
        // HTML mode is needed for the links and line breaks in the text to render.
        noPluginsLabel.setContentMode(ContentMode.HTML);
        noPluginsLabel.setId("hmq-content-plugin-label-noplugins");
        contentLayout.addComponent(noPluginsLabel);
    }



    //////////////////////////////////////////
    // Implement ViewPage Interface
    /////////////////////////////////////////

    @Override
    public String getViewName() {
        return viewName;
    }


    @Override
    public String getTitleStyle() {
        return titleStyle;
    }


    @Override
    public VerticalLayout getContentLayout() {
        // Null before the first load; after that it is the layout holding the table or the hint.
        return contentLayout;
    }


    @Override
    public VerticalLayout createHeader() {
        return new VerticalLayout();
    }

    @Override
    public VerticalLayout createFooter() {
        return new VerticalLayout();
    }
}
