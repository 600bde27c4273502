/*
 * Builds the page that tells the user a page could not be found. Unlike the executor-based views,
 * loadContent runs synchronously on the caller's thread. It builds the centred message, a link
 * back to the Dashboard view and the black logo, wraps them in the root layout with the id Error,
 * and returns an already completed future. The layout is kept in contentLayout, so
 * getContentLayout returns null before loading and the built layout after it. The header and
 * footer are new empty layouts.
 */
package app.view;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;

import widgets.HeaderBar;

import app.web.ContentLoader;

import app.webinterface.executor.FrontendExecutor;

import app.webui.ThemeImages;

import javax.inject.Inject;

/**
 * Default View for the Not Found Page in the Webinterface Context
 *
 */
public class ErrorView extends AbstractView {

    private static final String errorTitle = "Error";
    private static final String notFoundCaption = "Page not found";
    private static final String titleStyle = "hmq-title";

    private VerticalLayout contentLayout;


    @Inject
    ErrorView(HeaderBar headerBar, ContentLoader contentLoader, EventDispatcher eventDispatcher, @FrontendExecutor ListeningExecutorService executor) {
        super(headerBar, contentLoader, eventDispatcher, executor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<Component> loadContent() {
        // Any exception raised while building comes back as an already failed future, so callers
        // handle both outcomes through the future.
        try {
            CssLayout content = createRootLayout();
            // Must run before the next line, since it assigns the contentLayout field that is
            // added to the root.
            buildContent();
            content.addComponent(contentLayout);
            content.setId(errorTitle);
            return Futures.immediateFuture(content);
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private void buildContent(){
        contentLayout = new VerticalLayout();
        contentLayout.setId("hmq-content");
        contentLayout.setSizeFull();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        contentLayout.setStyleName("hmq-content");
        contentLayout.addStyleName("hmq-content-error");


        Label title = new Label("<b>This Page could not be found.</b>", ContentMode.HTML);
        title.setSizeUndefined();
        // The #!Dashboard fragment is the URI form Vaadin's navigator uses for view names, so the
        // link switches the view within the same page.
        Label redirectLabel = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
        redirectLabel.setSizeUndefined();
        Image logo = new Image();
        logo.setSource(ThemeImages.blackLogoResource);
        contentLayout.addComponents(title, redirectLabel, logo);

        // Each of the three components is centred in its slot, which with setSizeFull puts them in
        // the middle of the full-size layout.
        contentLayout.setComponentAlignment(title, Alignment.MIDDLE_CENTER);
        contentLayout.setComponentAlignment(redirectLabel, Alignment.MIDDLE_CENTER);
        contentLayout.setComponentAlignment(logo, Alignment.MIDDLE_CENTER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getViewName() {
        // The returned name is "Page not found", while the root id set in loadContent is "Error".
        return notFoundCaption;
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
        return contentLayout;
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
