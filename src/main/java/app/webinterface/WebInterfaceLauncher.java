/*
 * Builds one Guice injector from the host's module and the three project modules, then uses it to
 * configure and start the web interface. The default user and the idle session time go into
 * WebInterfaceConfig before the starter runs. The JGroups request sender is started only when the
 * cluster check reports the cluster on.
 */
package app.webinterface;

import app.webinterface.config.User;
import app.webinterface.config.WebInterfaceConfig;
import app.webinterface.executor.WebinterfaceModule;
import app.webinterface.scope.UiScopeModule;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import config.ClusterEnabledCheck;
import config.ConfigReader;

import transport.JGroupsRequestSender;

/**
 * The project's start: takes the host's module, creates the injector with the project's modules,
 * fills the web interface configuration and starts what the web interface needs.
 */
public class WebInterfaceLauncher {

    public static Injector start(final Module hostModule) {
        final Injector injector = Guice.createInjector(hostModule, new ProjectModule(), new UiScopeModule(), new WebinterfaceModule());
        final ConfigReader configReader = injector.getInstance(ConfigReader.class);
        final WebInterfaceConfig config = injector.getInstance(WebInterfaceConfig.class);
        // Both parts of the user come straight from configuration values; nothing here hashes or
        // checks them.
        config.addUser(new User(configReader.getString("webinterface.default.user.name"), configReader.getString("webinterface.default.user.password")));
        config.setSessionIdleTime(configReader.getInt("webinterface.idle.session.timeout"));
        if (injector.getInstance(ClusterEnabledCheck.class).isClusterEnabled()) {
            injector.getInstance(JGroupsRequestSender.class).start();
        }
        injector.getInstance(WebInterfaceStarter.class).start();
        // The same injector is returned, so the host can fetch further instances from these
        // bindings.
        return injector;
    }
}
