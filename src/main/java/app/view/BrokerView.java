/*
 * Builds the Broker page, whose content is a single placeholder label. loadContent hands the
 * layout work to the injected frontend executor and returns a future at once. The root layout from
 * createRootLayout receives an inner CSS layout with the id hmq-content and takes the view id as
 * its own id, and the future then completes with that root. Each call to the header and footer
 * methods returns a fresh empty vertical layout, and getContentLayout returns null.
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
 * Default View for the Webinterface Context
 *
 */
public class BrokerView extends AbstractView {

    /**
     * The frontend executor, also passed to the superclass; loadContent runs its layout
     * construction on it.
     */
    private final ListeningExecutorService executor;

    public static final String caption = "Broker";

    public static final Resource icon = FontAwesome.ANDROID;

    private static final String viewId = "Broker";
    private static final String viewName = "Broker";
    private static final String titleStyle = "hmq-title";
    private static final int position = 2;

    private CssLayout content;


    @Inject
    BrokerView(HeaderBar headerBar, ContentLoader contentLoader, EventDispatcher eventDispatcher, @FrontendExecutor ListeningExecutorService executor) {
        super(headerBar, contentLoader, eventDispatcher, executor);
        this.executor = executor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<Component> loadContent() {
        // Completed only inside the runnable, so callers get the component once the executor has
        // built it, or the exception it threw.
        final SettableFuture<Component> future = SettableFuture.create();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored in the content field, so each call replaces the layout built by an
                    // earlier one.
                    content = createRootLayout();

                    CssLayout contentLayout = new CssLayout();
                    contentLayout.addComponent(new Label("Placeholder for Broker Content"));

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
