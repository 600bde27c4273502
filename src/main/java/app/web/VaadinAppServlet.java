/*
 * A Vaadin servlet, built by Guice, that takes its Vaadin settings from the application
 * configuration and prepares each new session. At init it copies production mode, idle-session
 * closing and legacy property formatting into servlet context parameters, adds a fixed charts
 * widgetset, and only then lets Vaadin build its deployment configuration. Once the service
 * exists, the servlet listens for new sessions. For each new session it attaches the injected UI
 * provider and, when idle sessions are closed, applies the configured idle timeout.
 */
package app.web;

import config.ConfigReader;

import com.google.common.base.Preconditions;
import com.google.inject.Singleton;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;

import app.webinterface.config.WebInterfaceConfig;
import app.webinterface.scope.WebinterfaceUIProvider;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

/**
 * The servlet implementation of the web app.
 */
@Singleton
@WebServlet(value = "/*", asyncSupported = true)
public class VaadinAppServlet extends VaadinServlet implements SessionInitListener {

    /**
     * Source of the string settings copied into the servlet context during init.
     */
    private final ConfigReader config;
    private final WebinterfaceUIProvider uiProvider;
    /**
     * Provides the idle time applied to each new session when idle sessions are closed.
     */
    private final WebInterfaceConfig sessionTimeout;

    @Inject
    public VaadinAppServlet(ConfigReader configReader, WebinterfaceUIProvider uiProvider, WebInterfaceConfig sessionTimeout) {
        this.config = configReader;
        this.uiProvider = uiProvider;
        this.sessionTimeout = sessionTimeout;
    }

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {

        // The values are passed on as strings; Vaadin parses them when it reads the deployment
        // configuration.
        String productionMode = config.getString("webinterface.production.mode");
        String legacyPropertyToString = config.getString("webinterface.legacy.property.to.string");
        String closeIdleSessions = config.getString("webinterface.close.idle.sessions");

        servletConfig.getServletContext().setInitParameter("productionMode", productionMode);
        servletConfig.getServletContext().setInitParameter("closeIdleSessions", closeIdleSessions);
        servletConfig.getServletContext().setInitParameter("legacyPropertyToString", legacyPropertyToString);
        servletConfig.getServletContext().setInitParameter("widgetset", "com.vaadin.addon.charts.Widgetset");

        // This call must come after the parameters are set, because the superclass init reads them
        // to build the deployment configuration.
        super.init(servletConfig);
    }

    @Override
    protected void servletInitialized() {
        // The listener is registered here and not in the constructor, because the Vaadin service
        // exists only after the superclass has finished initializing.
        getService().addSessionInitListener(this);
    }

    @Override
    public void sessionInit(SessionInitEvent sessionInitEvent) {

        Preconditions.checkNotNull(sessionInitEvent, "An event must never be null!");
        VaadinSession vaadinSession = sessionInitEvent.getSession();
        Preconditions.checkNotNull(vaadinSession, "A vaadin session must never be null!");
        VaadinService vaadinService = vaadinSession.getService();
        Preconditions.checkNotNull(vaadinService, "The vaadin service must never be null!");
        DeploymentConfiguration deploymentConfiguration = vaadinService.getDeploymentConfiguration();
        Preconditions.checkNotNull(deploymentConfiguration, "The deployment configuration must never be null!");

        // This flag comes from the "webinterface.close.idle.sessions" value copied into the
        // context in init.
        boolean shouldCloseSessionWhenIdle = deploymentConfiguration.isCloseIdleSessions();
        if (shouldCloseSessionWhenIdle) {
            WrappedSession wrappedSession = vaadinSession.getSession();
            Preconditions.checkNotNull(wrappedSession, "The wrapped session must never be null!");
            // The servlet session's inactive interval is given in seconds; when idle sessions are
            // not closed, this interval is left untouched.
            wrappedSession.setMaxInactiveInterval(sessionTimeout.getSessionIdleTime());
        }

        // Every session receives the provider, so this application's UIs can be created through
        // it.
        vaadinSession.addUIProvider(uiProvider);
    }
}
