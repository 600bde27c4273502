/*
 * Top bar showing a profile selector, the logged-in user's name and a logout button. Nothing is
 * built until initHeader runs, which stores the dispatcher and session and then sets the
 * composition root. The name comes from the session's username attribute, and the logout button's
 * LogoutListener receives the dispatcher.
 */
package widgets;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import app.util.EventDispatcher;

public class HeaderBar extends CustomComponent {

    private ProfileSelector profileSelector;

    private EventDispatcher eventBus;
    private VaadinSession session;

    public void initHeader(final EventDispatcher eventBus, final VaadinSession session) {
        this.eventBus = eventBus;
        this.session = session;
        setPrimaryStyleName("hmq-header");
        setId("hmq-header");
        setSizeFull();
        setCompositionRoot(buildHeader());
    }

    private Component buildHeader() {
        HorizontalLayout header = new HorizontalLayout();
        header.addStyleName("hmq-header-content");
        header.setSpacing(true);
        header.setSizeFull();

        HorizontalLayout container = new HorizontalLayout();
        container.setHeight(100, Unit.PERCENTAGE);

        HorizontalLayout right = new HorizontalLayout();
        right.setSizeFull();
        right.setSpacing(true);

        //Create Message for logged in user
        Label usernameLabel = new Label((String) session.getAttribute("username"));
        usernameLabel.setStyleName("hmq-logout-username");

        Button logoutButton = new Button("Logout");
        logoutButton.setStyleName("hmq-logout-button");
        logoutButton.addClickListener(new LogoutListener(eventBus));
        logoutButton.setIcon(FontAwesome.SIGN_OUT);

        right.addComponents(usernameLabel, logoutButton);

        container.addComponents(right);

        // A selector set through setProfileSelector before initHeader is used here; otherwise one
        // named Default is created. Setting a selector after initHeader changes what the getter
        // returns, but not the selector already shown.
        if (profileSelector == null) {
            profileSelector = new ProfileSelector("Default");
        }

        header.addComponent(profileSelector);
        header.addComponent(container);

        return header;
    }

    public ProfileSelector getProfileSelector() {
        return profileSelector;
    }

    public void setProfileSelector(final ProfileSelector profileSelector) {
        this.profileSelector = profileSelector;
    }
}
