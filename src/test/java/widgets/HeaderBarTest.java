package widgets;

import static host.TestBroker.button;
import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.Subscribe;
import com.vaadin.server.VaadinSession;

import app.util.EventDispatcher;
import app.util.SharedDefaults;

import dashboard.TestUi;

import org.junit.Test;

public class HeaderBarTest {

    private int logouts;

    @Subscribe
    public void onLogout(final SharedDefaults event) {
        logouts++;
    }

    @Test
    public void logoutButtonPostsTheLogoutEvent() throws Exception {
        final VaadinSession session = TestUi.session();
        session.lock();
        session.setAttribute("username", "admin");
        final EventDispatcher eventBus = new EventDispatcher();
        eventBus.register(this);
        final HeaderBar header = new HeaderBar();
        header.setProfileSelector(new ProfileSelector("Clients"));
        header.initHeader(eventBus, session);

        assertEquals("Clients", header.getProfileSelector().getValue());
        button(header, "Logout").click();
        assertEquals(1, logouts);
    }
}
