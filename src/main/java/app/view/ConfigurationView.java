/*
 * Builds the Configuration page, which for now holds a single placeholder label. loadContent
 * builds the layout on the injected frontend executor and gives the caller a future right away.
 * The future completes with the root layout from createRootLayout, which wraps a CSS layout with
 * the id hmq-content and carries the view id. The header and footer are new empty vertical layouts
 * on each call, and getContentLayout returns null.
 */
package app.view;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;

import widgets.HeaderBar;

import app.web.ContentLoader;

import app.webinterface.executor.FrontendExecutor;

import javax.inject.Inject;

/**
 * The ConfigurationView Representation
 *
 */
public class ConfigurationView extends AbstractView {

    /**
     * Frontend executor, also handed to the superclass; the layout in loadContent is built on it.
     */
    private final ListeningExecutorService executor;

    public static final String caption = "Configuration";

    public static final Resource icon = FontAwesome.CLIPBOARD;

    private static final String viewId = "Configuration";
    private static final String viewName = "Configuration";
    private static final String titleStyle = "hmq-title";
    private static final int position = 7;

    private CssLayout content;


    @Inject
    ConfigurationView(HeaderBar headerBar, ContentLoader contentLoader, EventDispatcher eventDispatcher, @FrontendExecutor ListeningExecutorService executor) {
        super(headerBar, contentLoader, eventDispatcher, executor);
        this.executor = executor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<Component> loadContent() {
        // Set only from inside the runnable, with either the finished root or the exception thrown
        // while building it.
        final SettableFuture<Component> future = SettableFuture.create();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Kept in the content field, which each new call overwrites.
                    content = createRootLayout();

                    CssLayout contentLayout = new CssLayout();
                    contentLayout.addComponent(new Label("Placeholder for Config Content"));
                    contentLayout.setId("hmq-content");
                    content.addComponent(contentLayout);

                    content.setId(viewId);
                    future.set(content);
                } catch (Exception e) {
                    future.setException(e);
                }
            }
        });
        return future;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getViewName() {
        return viewName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitleStyle() {
        return titleStyle;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public VerticalLayout getContentLayout() {
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public VerticalLayout createHeader() {
        return new VerticalLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VerticalLayout createFooter() {
        return new VerticalLayout();
    }

}
