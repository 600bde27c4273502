/*
 * Turns a page's asynchronously loaded component into a layout ready to show. It starts the page's
 * load and, when that finishes, builds a wrapper holding the header and the component, then
 * completes its own future with that wrapper. The callback runs on the page's executor, not on a
 * Vaadin request thread, so UI changes are made under the session lock and pushed to the browser.
 * A failed load still completes the returned future normally, with a layout holding an error
 * label, while a null component completes it exceptionally.
 */
package app.web;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Singleton;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.util.EventDispatcher;
import app.view.ViewPage;
import widgets.HeaderBar;
import widgets.ProfileSelector;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ContentLoader {

    final static Logger log = LoggerFactory.getLogger(ContentLoader.class);

    public ListenableFuture<VerticalLayout> loadContent(final UI ui, final ViewPage page, final HeaderBar header, final EventDispatcher eventDispatcher) {

        ListenableFuture<Component> futureComponent = page.loadContent();

        final SettableFuture<VerticalLayout> finalFuture = SettableFuture.create();

        // The wrapper is created now but filled only once the page's component arrives, so callers
        // must wait on the returned future.
        final VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        wrapper.setMargin(true);
        wrapper.setSizeFull();

        Futures.addCallback(futureComponent, new FutureCallback<Component>() {
            @Override
            public void onSuccess(@Nullable Component component) {
                if(component == null){
                    finalFuture.setException(new Throwable("Component may never be null"));
                    return;
                }
                VaadinSession vaadinSession = ui.getSession();
                // The lock is needed because this code runs outside a request, and without it
                // other changes to the session's components could interleave with these.
                vaadinSession.getLockInstance().lock();
                try {

                    ProfileSelector title = createTitle(page);
                    header.setProfileSelector(title);
                    header.initHeader(eventDispatcher, vaadinSession);
                    wrapper.addComponent(header);
                    wrapper.addComponent(component);
                    // Push sends the changes to the client right away, because no pending request
                    // would carry them back.
                    ui.push();
                }finally {
                    ui.getSession().getLockInstance().unlock();
                    finalFuture.set(wrapper);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                VerticalLayout errorLayout = new VerticalLayout();
                errorLayout.addComponent(new Label("Content not loaded properly"));
                // A failure completes the future with an ordinary layout, so callers cannot tell a
                // failed load from a successful one by the future alone.
                finalFuture.set(errorLayout);
                log.debug("Content not loaded properly because of "+throwable.getClass(), throwable.getMessage());
            }
        }, page.getExecutor());

        return finalFuture;

    }

    /**
     * Builds the header title from the page's view name; the page's title style becomes the
     * component id, while the style names set its look.
     */
    private ProfileSelector createTitle(ViewPage page) {

        ProfileSelector label = new ProfileSelector(page.getViewName());
        label.setId(page.getTitleStyle());
        label.setSizeUndefined();
        label.addStyleName("h2");
        label.addStyleName("no-margin");
        label.addStyleName("hmq-title");

        return label;
    }
}
