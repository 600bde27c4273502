package dashboard;

import app.webinterface.scope.WebinterfaceUIProvider;

import com.google.inject.Injector;
import com.vaadin.navigator.View;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.UI;

import webui.MainUI;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives a UI the session and push connection a browser session would give it, so views can lock the
 * session and push as they do when served.
 */
public class TestUi {

    /** A session of the servlet service with a lock of its own, which the calling thread may take and keep. */
    private static VaadinSession session() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("productionMode", "true");
        final Lock lock = new ReentrantLock();
        return new VaadinSession(new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(TestUi.class, settings))) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }
        };
    }

    /**
     * The UI that the program's UI provider makes for a browser's first request of the page at the
     * fragment ("" for the start page), with push on as MainUI's @Push asks; the session has logged
     * in as "admin" unless loggedIn is false.
     */
    public static MainUI open(final Injector injector, final String fragment, final boolean loggedIn) throws Exception {
        final VaadinSession session = session();
        UI.setCurrent(null);
        final MainUI ui = (MainUI) injector.getInstance(WebinterfaceUIProvider.class).createInstance(null);
        session.lock();
        try {
            if (loggedIn) {
                session.setAttribute("username", "admin");
            }
            ui.setSession(session);
            ui.getPushConfiguration().setPushMode(PushMode.AUTOMATIC);
            UI.setCurrent(ui);
            final String location = "http://127.0.0.1/" + (fragment.isEmpty() ? "" : "#!" + fragment);
            ui.doInit((VaadinRequest) Proxy.newProxyInstance(VaadinRequest.class.getClassLoader(), new Class<?>[]{VaadinRequest.class},
                    (proxy, method, args) -> "getParameter".equals(method.getName()) && "v-loc".equals(args[0]) ? location : null), 1, null);
        } finally {
            session.unlock();
        }
        return ui;
    }

    /** The view that the UI's navigator shows. */
    public static View view(final UI ui) {
        return ui.getNavigator().getCurrentView();
    }

    /** Runs the call holding the UI's session lock, as the views change their components. */
    public static <T> T locked(final UI ui, final Callable<T> call) throws Exception {
        ui.getSession().lock();
        try {
            return call.call();
        } finally {
            ui.getSession().unlock();
        }
    }

    /** Waits up to five seconds for the condition, read holding the UI's session lock. */
    public static void await(final UI ui, final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 5000;
        while (!locked(ui, condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
