/*
 * Drives MainUI from a TestBroker injector whose settings hold a hashed password for the user
 * admin. The first test runs failed and successful logins, visits every main menu entry through
 * the Navigator while checking which MenuButton is highlighted, opens an unknown view and the
 * trace details, then logs out. The second test opens two windows and fires the Escape shortcut as
 * the browser would. Components are only touched while the VaadinSession lock is held, as Vaadin
 * requires for changes made outside a request.
 */
package webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.vaadin.event.Action;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.navigator.Navigator;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import app.menu.MenuItem;
import app.util.EventDispatcher;
import app.util.EventHolder;
import app.view.ErrorView;
import app.web.MenuRegistry;
import app.web.PasswordHasher;

import dashboard.TestUi;

import host.TestBroker;

import webui.controls.MenuButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainUITest {

    @Test
    public void theSettingsUserLogsInNavigatesAndLogsOut() throws Exception {
        // The only configured user is admin with this hash of "secret", so "nobody" fails even
        // with the right password.
        final Injector injector = new TestBroker("webinterface.default.user.password", new PasswordHasher().hash("secret", "admin")).injector;
        final MainUI ui = TestUi.open(injector, "", false);
        final VaadinSession session = ui.getSession();
        // Released in finally, so that a failing assertion cannot leave the session locked for the
        // wait further down.
        session.lock();
        try {
            final LoginView login = (LoginView) ui.getContent();
            login(login, "", "");
            login(login, "admin", "wrong");
            // An empty login, a wrong password and an unknown user must all leave the username
            // attribute unset and show the error text.
            login(login, "nobody", "secret");
            assertNull(session.getAttribute("username"));
            assertTrue(TestBroker.texts(login).contains("Error: Username and password do not match!"));
            login(login, "admin", "secret");
            assertEquals("admin", session.getAttribute("username"));
            // what the reload after the login does
            ui.updateContent();
            assertTrue(ui.getContent() instanceof MainLayout);

            // each menu entry opens its view and is the one selected; an unknown name opens ErrorView
            final MenuRegistry registry = injector.getInstance(MenuRegistry.class);
            final Navigator navigator = ui.getNavigator();
            // For each main menu entry the navigator must show that entry's view class and exactly
            // one highlighted button with the entry's title, since two highlighted buttons would
            // join into "A,B".
            for (final MenuItem item : registry.getMainMenu()) {
                navigator.navigateTo(item.getUrlParameter());
                assertEquals(item.getViewClass(), navigator.getCurrentView().getClass());
                assertEquals(item.getTitle(), selectedCaptions(ui.getContent()));
            }
            navigator.navigateTo("NoSuchView");
            assertTrue(navigator.getCurrentView() instanceof ErrorView);
            // An empty string means that no menu button is highlighted.
            assertEquals("", selectedCaptions(ui.getContent()));
            // the trace details keep the trace entry selected
            injector.getInstance(EventDispatcher.class).post(new EventHolder(injector.getInstance(registry.findViewClass("TraceDetails"))));
            assertEquals("Trace Recordings", selectedCaptions(ui.getContent()));
            navigator.navigateTo("Clients");
        } finally {
            session.unlock();
        }
        // the header that the page loads with its content logs out
        TestUi.await(ui, () -> TestBroker.texts(ui.getContent()).contains("Logout"));
        session.lock();
        TestBroker.button(ui.getContent(), "Logout").click();
        // Clicking Logout must put the session into the closing state; the next updateContent then
        // shows the LoginView again.
        assertEquals(VaadinSession.State.CLOSING, session.getState());
        ui.updateContent();
        assertTrue(ui.getContent() instanceof LoginView);
    }

    @Test
    public void escapeClosesEveryOpenWindow() throws Exception {
        // two popups open, then Escape as the browser sends it, with no target component
        final MainUI ui = TestUi.open(new TestBroker().injector, "", false);
        // The UI's action manager is not accessible from this package, so it is reached through
        // reflection.
        final Method actionManager = UI.class.getDeclaredMethod("getActionManager");
        actionManager.setAccessible(true);
        TestUi.locked(ui, () -> {
            ui.addWindow(new Window());
            ui.addWindow(new Window());
            final ActionManager actions = (ActionManager) actionManager.invoke(ui);
            // Every action registered on the UI is checked, and only the Escape shortcut is fired;
            // afterwards both windows must be gone, not just the top one.
            for (final Action action : actions.getActions(null, ui)) {
                if (action instanceof ShortcutAction && ((ShortcutAction) action).getKeyCode() == KeyCode.ESCAPE) {
                    actions.handleAction(action, ui, null);
                }
            }
            return null;
        });
        assertTrue(ui.getWindows().isEmpty());
    }

    private static void login(final LoginView view, final String user, final String password) {
        view.getUsernameField().setValue(user);
        view.getPasswordField().setValue(password);
        view.getLoginButton().click();
    }

    /**
     * Collects the captions of every MenuButton under root whose style name contains "selected"
     * and joins them with commas, giving "" when none is selected.
     */
    private static String selectedCaptions(final Component root) {
        final List<String> captions = new ArrayList<>();
        for (final MenuButton button : TestBroker.find(root, MenuButton.class)) {
            if (button.getStyleName().contains("selected")) {
                captions.add(button.getCaption());
            }
        }
        return String.join(",", captions);
    }
}
