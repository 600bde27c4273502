/*
 * Top-level browser UI that switches between the login view and the main layout. init caches the
 * session and page, registers on the event bus and calls updateContent. updateContent shows the
 * main layout only while the session is open and holds a username attribute. onLogin sets that
 * attribute and onLogout closes the session, and both reload the page so updateContent decides
 * again. init also wires Escape to close all windows, a resize listener that resizes the UI and
 * posts events, and a script callback that clears windowOpen.
 */
package webui;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import app.util.EventDispatcher;
import app.util.SharedDefaults;
import app.util.SharedState;
import app.util.UserName;

import app.web.MenuRegistry;
import app.web.UiUtils;
import app.web.ViewNavigator;

import app.webinterface.scope.UiScope;

import elemental.json.JsonArray;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin UI of the HiveMQ WebInterface.
 * <p>
 * Shows the login view or, after a login, the main layout.
 * </p>
 */

@Theme("hivemq")
@Push
public class MainUI extends UI {

    static final Logger log = LoggerFactory.getLogger(MainUI.class);

    private final MainLayout mainLayout;
    private final LoginView loginView;
    private final EventDispatcher eventBus;
    private final MenuRegistry registry;
    private final Injector injector;

    /**
     * session and page are cached from getSession and getPage in init. setVaadinSession can
     * replace the session, and updateContent treats a null session as logged out.
     */
    private VaadinSession session;
    private Page page;
    private ViewNavigator viewNavigator;
    private String username;

    /**
     * instanceKey and uiScope are set only from outside through the setters. detach passes the key
     * to exitScope when a scope has been bound.
     */
    private Long instanceKey;
    private UiScope uiScope;
    /**
     * Cleared by the aboutToClose script callback. The only other writer is setWindowOpen.
     */
    private boolean windowOpen;


    @Inject
    public MainUI(final MainLayout mainLayout, final EventDispatcher eventBus,
                  final Injector injector, final MenuRegistry registry, final LoginView loginView) {
        this.mainLayout = mainLayout;
        this.loginView = loginView;
        this.eventBus = eventBus;
        this.registry = registry;
        this.injector = injector;
    }

    @Override
    protected void init(final VaadinRequest request) {
        session = getSession();
        page = getPage();
        page.setTitle("HiveMQ Webinterface");

        //Register this UI on the event bus
        eventBus.register(this);

        setStyleName("hmq-ui");

        // Must run after session is assigned above, since it reads the username attribute from it.
        updateContent();

        addShortcutListener(new ShortcutListener("ESCAPE", KeyCode.ESCAPE, null) {
            @Override
            public void handleAction(Object sender,
                                     Object target) {
                // Windows close only when the shortcut arrives without a target component.
                if (target == null) {
                    closeAllWindows();
                }
            }
        });

        setSizeFull();
        page.addBrowserWindowResizeListener(new WindowResizeListener());

        setErrorHandler(new DefaultErrorHandler() {
            @Override
            public void error(com.vaadin.server.ErrorEvent event) {
                // Overriding without calling the default handler means an uncaught error is only
                // written to the log at error level.
                log.error("Webinterface throws Exception: ", event.getThrowable());
            }
        });

        // Registers a server-side function that the page's JavaScript can call by the name
        // aboutToClose. Any arguments the browser sends are ignored.
        page.getJavaScript().addFunction("aboutToClose", new JavaScriptFunction() {
            @Override
            public void call(final JsonArray jsonArray) {
                //The window is about to close: it no longer counts as open if still attached
                if (isAttached()) {
                    windowOpen = false;
                }
            }
        });
        UiUtils.addBeforeUnloadScript(this, "return;");
    }

    private void closeAllWindows() {
        // access() runs the closing under the session lock. Closing removes the window from
        // getWindows(), so a copy is iterated.
        access(new Runnable() {
            @Override
            public void run() {
                for (Window o : new ArrayList<>(getWindows())) {
                    o.close();
                }
            }
        });
    }

    /**
     * Updates and changes to the respecting view content.
     */
    void updateContent() {
        // All three conditions must hold: a session exists, it has the username attribute set by
        // onLogin, and its state is OPEN. After onLogout closes the session the state is no longer
        // OPEN, so the login view comes back even if the attribute remains.
        if (session != null && session.getAttribute("username") != null && session.getState().equals(VaadinSession.State.OPEN)) {
            //User has logged in -> show main layout
            if (viewNavigator == null) {
                // Created on the first logged-in call and reused afterwards. It receives the main
                // layout's content container, so mainLayout's initLayout must already have run.
                viewNavigator = new ViewNavigator(this, mainLayout.getContentContainer(), injector, eventBus, registry);
            }

            setContent(mainLayout);
            // The hmq-login style marks the login screen on the UI. It is removed once the main
            // layout shows.
            removeStyleName("hmq-login");
        } else {
            //User has not logged in -> show login
            setContent(loginView);
            addStyleName("hmq-login");
        }
    }

    @Subscribe
    public void onLogin(@NotNull final UserName userName) {
        // A null event fails here with a NullPointerException before anything is stored.
        Preconditions.checkNotNull(userName);
        username = userName.getUsername();
        session.setAttribute("username", username);
        // After the reload, updateContent finds the attribute and shows the main layout.
        page.reload();
    }

    @Subscribe
    public void onLogout(final SharedDefaults event) {
        username = null;
        // Closing the session moves it out of the OPEN state, so the reloaded page shows the login
        // view.
        session.close();
        page.reload();
    }

    /**
     * Leaves the UiScope for this instance key before the UI is detached.
     */
    @Override
    public void detach() {
        // A null uiScope means no scope was bound, so there is nothing to exit.
        if (uiScope != null) {
            uiScope.exitScope(instanceKey);
        }
        super.detach();
    }

    public boolean isWindowOpen() {
        return windowOpen;
    }

    public void setWindowOpen(final boolean windowOpen) {
        this.windowOpen = windowOpen;
    }

    public UiScope getUiScope() {
        return uiScope;
    }

    public void setUiScope(final UiScope uiScope) {
        this.uiScope = uiScope;
    }

    public void setInstanceKey(final Long instanceKey) {
        this.instanceKey = instanceKey;
    }

    public Long getInstanceKey() {
        return instanceKey;
    }

    /**
     * Same effect as setUiScope.
     */
    public void bindUiScope(final UiScope uiScope) {
        this.uiScope = uiScope;
    }

    public void setVaadinSession(final VaadinSession session) {
        this.session = session;
    }

    public void setViewNavigator(final ViewNavigator viewNavigator) {
        this.viewNavigator = viewNavigator;
    }

    /**
     * Listener on the window resize events.
     */
    class WindowResizeListener implements Page.BrowserWindowResizeListener {

        // listen on width changes of browser window
        private int width;

        @Override
        public void browserWindowResized(final Page.BrowserWindowResizeEvent event) {
            // Stores the new browser width and sizes the UI to exactly that many pixels. It then
            // posts the shared state singleton before the resize event itself, so subscribers to
            // both see the state first.
            width = event.getWidth();
            setWidth(width, Unit.PIXELS);
            eventBus.post(SharedState.getInstance());
            eventBus.post(event);
        }
    }
}
