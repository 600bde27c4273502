/*
 * Keeps the web interface settings in memory, with each field held in a concurrent container so
 * threads can call any method without extra locking. Getters for users and listeners return
 * immutable snapshots, so additions made later do not change a copy already handed out. The
 * defaults are enabled, an idle time of 0, and no users or listeners.
 */
package app.webinterface.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.ThreadSafe;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
public class WebInterfaceConfigImpl implements WebInterfaceConfig {

    private static final Logger LOG = LoggerFactory.getLogger(WebInterfaceConfigImpl.class);

    /**
     * The web interface counts as enabled until setEnabled(false) is called.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Stays 0 until set; setSessionIdleTime does no range check.
     */
    private final AtomicInteger sessionIdleTime = new AtomicInteger(0);
    /**
     * Appends copy the backing array, and reads need no lock; insertion order is kept and
     * duplicates are allowed.
     */
    private final List<HttpListener> httpListeners = new CopyOnWriteArrayList<>();
    private final List<HttpsListener> httpsListeners = new CopyOnWriteArrayList<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so a user with a null name or password makes
     * addUser throw a NullPointerException.
     */
    private final ConcurrentHashMap<String, String> users = new ConcurrentHashMap<>();


    @Override
    public int getSessionIdleTime() {
        return sessionIdleTime.get();
    }

    @Override
    public void setSessionIdleTime(int sessionIdleTime) {
        LOG.debug("Setting webinterface session idle time to {} seconds",sessionIdleTime);
        this.sessionIdleTime.set(sessionIdleTime);
    }

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public void setEnabled(boolean enabled) {
        LOG.debug("Setting webinterface enabled to {} ", enabled);
        this.enabled.set(enabled);
    }

    @Override
    public void clearUsers() {
        users.clear();
    }

    @Override
    public ImmutableMap<String, String> getUsers() {
        // Copying takes a point-in-time snapshot of the users.
        return ImmutableMap.copyOf(users);
    }

    @Override
    public void addUser(@NotNull User user) {
        Preconditions.checkNotNull(user, "User must not be null");

        final String userName = user.getUsername();
        final String password = user.getPassword();

        // putIfAbsent keeps the first password. Adding a name with password "x" and then the same
        // name with "y" leaves "x" stored and logs the warning.
        if (users.putIfAbsent(userName, password) == null){
            LOG.trace("Adding user with username ('{}') to webinterface config", userName);
        } else {
            LOG.warn("Username ('{}') is declared more often than once. Please check your configuration! All Users with the same name will be overwritten", userName);
        }

    }

    @Override
    public ImmutableList<HttpListener> getHttpListeners() {
        // Returns a snapshot, so listeners added later do not appear in a list already returned.
        return ImmutableList.copyOf(httpListeners);
    }

    @Override
    public ImmutableList<HttpsListener> getHttpsListeners() {
        return ImmutableList.copyOf(httpsListeners);
    }

    @Override
    public void addHttpListener(@NotNull HttpListener httpListener) {
        Preconditions.checkNotNull(httpListener, "Listener must not be null");
        LOG.debug("Adding Http-Listener to Webinterface Config");
        // There is no duplicate check, and WebInterfaceStarter starts a separate server for every
        // listener in the list.
        httpListeners.add(httpListener);
    }

    @Override
    public void addHttpsListener(@NotNull HttpsListener httpsListener) {
        Preconditions.checkNotNull(httpsListener, "Listener must not be null");
        LOG.debug("Adding Https-Listener to Webinterface Config");
        httpsListeners.add(httpsListener);
    }

}
