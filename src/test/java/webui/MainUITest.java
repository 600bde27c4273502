package webui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.vaadin.navigator.Navigator;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import app.menu.MenuItem;
import app.util.EventDispatcher;
import app.util.EventHolder;
import app.view.ErrorView;
import app.web.MenuRegistry;
import app.web.PasswordHasher;
import app.webinterface.ProjectModule;
import app.webinterface.config.User;
import app.webinterface.config.WebInterfaceConfig;
import app.webinterface.executor.WebinterfaceModule;
import app.webinterface.scope.UiScopeModule;
import app.webinterface.scope.WebinterfaceUIProvider;

import config.ConfigReader;

import dashboard.TestUi;

import host.HostModule;
import host.TestBroker;

import webui.controls.MenuButton;

import widgets.LogoutListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainUITest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loginNavigateAndLogout() throws Exception {
        final Injector injector = Guice.createInjector(new HostModule(new ConfigReader(ImmutableMap.of("broker.home", folder.getRoot().getPath()))),
                new ProjectModule(), new UiScopeModule(), new WebinterfaceModule());
        injector.getInstance(WebInterfaceConfig.class).addUser(new User("admin", new PasswordHasher().hash("secret", "admin")));
        final MainUI ui = (MainUI) injector.getInstance(WebinterfaceUIProvider.class).createInstance(null);
        final VaadinSession session = TestUi.session();
        session.lock();
        ui.setSession(session);
        UI.setCurrent(ui);
        // the first request of a page, as vaadinBootstrap.js sends it
        ui.doInit((VaadinRequest) Proxy.newProxyInstance(VaadinRequest.class.getClassLoader(), new Class<?>[]{VaadinRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "v-loc".equals(args[0]) ? "http://127.0.0.1/" : null), 1, null);

        final LoginView login = (LoginView) ui.getContent();
        login.getUsernameField().setValue("admin");
        login.getPasswordField().setValue("secret");
        login.getLoginButton().click();
        assertEquals("admin", session.getAttribute("username"));
        // what the reload after the login does
        ui.updateContent();
        assertTrue(ui.getContent() instanceof MainLayout);

        // each menu entry opens its view and is the one selected; an unknown name opens ErrorView
        final MenuRegistry registry = injector.getInstance(MenuRegistry.class);
        final Navigator navigator = ui.getNavigator();
        for (final MenuItem item : registry.getMainMenu()) {
            navigator.navigateTo(item.getUrlParameter());
            assertEquals(item.getViewClass(), navigator.getCurrentView().getClass());
            assertEquals(item.getTitle(), selectedCaptions(ui.getContent()));
        }
        navigator.navigateTo("NoSuchView");
        assertTrue(navigator.getCurrentView() instanceof ErrorView);
        assertEquals("", selectedCaptions(ui.getContent()));
        // the trace details keep the trace entry selected
        final EventDispatcher eventBus = injector.getInstance(EventDispatcher.class);
        eventBus.post(new EventHolder(injector.getInstance(registry.findViewClass("TraceDetails"))));
        assertEquals("Trace Recordings", selectedCaptions(ui.getContent()));

        new LogoutListener(eventBus).buttonClick(null);
        assertEquals(VaadinSession.State.CLOSING, session.getState());
        ui.updateContent();
        assertTrue(ui.getContent() instanceof LoginView);
    }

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
