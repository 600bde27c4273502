/*
 * Base for the content views: entering a view first shows the header from createHeader (or the
 * footer if that is null) as a placeholder, then asks the injected content loader for a future and
 * swaps in the layout it completes with. The swap runs on the view's executor, outside any
 * request, so it locks the session and pushes the change itself. createRootLayout gives subclasses
 * a root that already holds a footer.
 */
package app.view;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Singleton;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;

import app.web.ContentLoader;

import webui.MainUI;

import widgets.HeaderBar;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public abstract class AbstractView extends CustomComponent implements ViewPage {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractView.class);
    private final HeaderBar headerBar;
    private final ContentLoader contentLoader;
    private final EventDispatcher eventBus;
    private final ListeningExecutorService executor;



    public AbstractView(HeaderBar headerBar, ContentLoader contentLoader, EventDispatcher eventBus, final ListeningExecutorService executor) {

        this.headerBar = headerBar;
        this.contentLoader = contentLoader;
        this.eventBus = eventBus;
        this.executor =  executor;
    }



    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {

        VerticalLayout header = createHeader();
        setCompositionRoot((null != header) ? header : createFooter()); // fall back to the footer when there is no header
        // Captured once so that the asynchronous callback updates the same UI the view was entered
        // in.
        final UI ui = getUI();
        if (ui instanceof MainUI) {
            ((MainUI) ui).setWindowOpen(true);
        }

        // The result arrives as Object and is cast to VerticalLayout in onSuccess; a failed future
        // is only logged and leaves the placeholder shown.
        Futures.addCallback(contentLoader.loadContent(getUI(), this, headerBar, eventBus), new FutureCallback() {
            public void showContent(@Nullable VerticalLayout layout) {
                if (layout == null) {
                    return;
                }
                // The session lock must be held to change components from the executor thread; the
                // unlock in finally releases it even if setCompositionRoot throws.
                if (ui != null && ui.getSession() != null) {
                    ui.getSession().lock();
                }
                try {
                    AbstractView.this.setCompositionRoot(layout);
                    // Push is skipped while the UI is detached, since there is then no client to
                    // send the new root to.
                    if (ui != null && ui.getSession() != null && ui.isAttached()) {
                        ui.push();
                    }
                } finally {
                    if (ui != null && ui.getSession() != null) {
                        ui.getSession().unlock();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.error("Not able to load content: ", t);
            }

            @Override
            public void onSuccess(Object result) {
                showContent((VerticalLayout) result);
            }
        }, executor);
    }

    /**
     *
     * @return the executor service registered for this view
     */
    @Override
    public ListeningExecutorService getExecutor() {
        return executor;
    }

    /**
     * Root layout for every view.
     */
    @Override
    public CssLayout createRootLayout() {
        CssLayout rootLayout = new CssLayout();
        rootLayout.setStyleName("hmq-root");
        rootLayout.setId("hmq-root");
        rootLayout.setSizeUndefined();
        // Subclasses append their content after this footer, so the footer comes first in the
        // layout.
        rootLayout.addComponent(createFooter());
        return rootLayout;
    }

}
