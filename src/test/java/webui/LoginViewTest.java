package webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import app.util.EventDispatcher;
import app.util.UserName;
import app.web.PasswordHasher;
import app.webinterface.ProjectModule;
import app.webinterface.config.User;
import app.webinterface.config.WebInterfaceConfig;

import config.ConfigReader;

import host.HostModule;
import host.TestBroker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginViewTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final List<String> loggedIn = new ArrayList<>();

    @Subscribe
    public void onLogin(final UserName userName) {
        loggedIn.add(userName.getUsername());
    }

    @Test
    public void onlyTheRightPasswordLogsIn() {
        final EventDispatcher eventBus = new EventDispatcher();
        eventBus.register(this);
        final Injector injector = Guice.createInjector(new HostModule(new ConfigReader(ImmutableMap.of("broker.home", folder.getRoot().getPath()))), new ProjectModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(EventDispatcher.class).toInstance(eventBus);
            }
        });
        injector.getInstance(WebInterfaceConfig.class).addUser(new User("admin", new PasswordHasher().hash("secret", "admin")));
        final LoginView view = injector.getInstance(LoginView.class);
        final Label error = (Label) find(view, "hmq-login-error");
        assertEquals("", error.getValue());

        login(view, "", "");
        login(view, "admin", "wrong");
        login(view, "nobody", "secret");
        assertTrue(loggedIn.isEmpty());
        assertEquals("Error: Username and password do not match!", error.getValue());

        login(view, "admin", "secret");
        assertEquals(1, loggedIn.size());
        assertEquals("admin", loggedIn.get(0));
    }

    private static void login(final LoginView view, final String user, final String password) {
        view.getUsernameField().setValue(user);
        view.getPasswordField().setValue(password);
        view.getLoginButton().click();
    }

    private static Component find(final Component root, final String id) {
        for (final Component component : TestBroker.find(root, Component.class)) {
            if (id.equals(component.getId())) {
                return component;
            }
        }
        return null;
    }
}
