/*
 * Placeholder support page built the same way as the other asynchronous views. A task on the
 * frontend executor creates the root layout and appends one CssLayout holding a text label. It
 * completes the returned future with the root, or with the exception if building throws.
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

import app.web.ContentLoader;

import app.webinterface.executor.FrontendExecutor;

import widgets.HeaderBar;

import javax.inject.Inject;

/**
 * Content View for Support.
 */

public class SupportView extends AbstractView {

    /**
     * The executor the build task is submitted to; the superclass keeps the same instance for
     * getExecutor.
     */
    private final ListeningExecutorService executor;

    public static final String viewName = "Support";
    public static final Resource icon = FontAwesome.SUPPORT;

    /**
     * Refers to the root CssLayout and stays null until the task has run.
     */
    private CssLayout contentLayout;

    private static final String id = "Support";
    private static final String titleText = "Support";
    private static final String titleStyle = "hmq-title";
    private static final int sortOrder = 3;


    @Inject
    SupportView(HeaderBar header, ContentLoader contentLoader, EventDispatcher eventBus, final @FrontendExecutor ListeningExecutorService executor) {
        super(header, contentLoader, eventBus, executor);
        this.executor = executor;
    }

    @Override
    public ListenableFuture<Component> loadContent() {

        final SettableFuture<Component> future = SettableFuture.create();

        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {

                // Starts from the shared root, which already holds the footer.
                contentLayout = createRootLayout();

                CssLayout layout = new CssLayout();
                Label label = new Label("Placeholder for Support Content");
                layout.addComponent(label);

                layout.setId("hmq-content");

                contentLayout.addComponent(layout);
                contentLayout.setId(id);

                // The root, not the inner layout, is the result, so the footer travels with the
                // content.
                future.set(contentLayout);
            } catch (Exception e) {
                future.setException(e);
            }
        }
    });
        return future;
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
        // Returns null because this page keeps no VerticalLayout body.
        return null;
    }


    @Override
    public VerticalLayout createHeader() {
        // A new empty layout is made on each call.
        return new VerticalLayout();
    }


    @Override
    public VerticalLayout createFooter() {
        return new VerticalLayout();
    }


}
