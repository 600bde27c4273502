package app.view;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.View;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

/**
 * Contract for content views. In this package, loadContent either completes on the view's executor
 * or returns a future that is already complete.
 */
public interface ViewPage extends View {
    
    /**
     * A ViewPage is responsible for loading the content.
     *
     * @return a future of the loaded content
     */
    ListenableFuture<Component> loadContent();

    /**
     * The name of the view.
     *
     * @return the name of the view
     */
    String getViewName();


    /**
     * Style used for the title.
     *
     * @return css style attribute
     */
    String getTitleStyle();

    /**
     * Executor service registered for this view,
     *
     * @return the executor service of the view
     */
    ListeningExecutorService getExecutor();


    /**
     * May return null. The Metrics and Support views keep no VerticalLayout content.
     */
    VerticalLayout getContentLayout();

    /**
     * create a header layout to be used in this view
     * @return the header layout
     */
    VerticalLayout createHeader();

    /**
     * create a footer layout to be used in this view
     * @return the footer layout
     */
    VerticalLayout createFooter();

    /**
     * Create a root layout to be used in this view
     * @return the newly created CssLayout
     */
    CssLayout createRootLayout();
}
