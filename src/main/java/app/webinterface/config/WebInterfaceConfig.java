package app.webinterface.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.spi.annotations.NotNull;

/**
 * Allows to access the web interface configuration.
 * 
 */
public interface WebInterfaceConfig{

    /**
     * Returns the current session idle time
     * @return session idle time in seconds.
     */
    int getSessionIdleTime();

    /**
     * Sets the session idle time.
     *
     * @param sessionIdleTime in seconds.
     */
    void setSessionIdleTime(int sessionIdleTime);

    /**
     * Checks if the web interface is enabled.
     *
     * @return True if the web interface is enabled;
     *         false otherwise
     */
    boolean isEnabled();

    /**
     * Sets the enable value.
     *
     * @param enabled true if the web interface is enabled
     */
    void setEnabled(boolean enabled);

    /**
     * Clears all users.
     */
    void clearUsers();

    /**
     * Returns a {@link com.google.common.collect.ImmutableMap} of the configured users.
     * The key is the username, the value is the password.
     *
     * @return ImmutableMap of usernames to passwords
     */
    ImmutableMap<String, String> getUsers();

    /**
     * Adds a {@link User} to the {@link WebInterfaceConfig}
     *
     * @param user a new {@link User}. Must not be null
     */
    void addUser(@NotNull User user);

    /**
     * Returns a list of {@link HttpListener}
     *
     * @return ImmutableList of {@link HttpListener}
     */
    ImmutableList<HttpListener> getHttpListeners();

    /**
     * Returns a list of {@link HttpsListener}
     *
     * @return ImmutableList of {@link HttpsListener}
     */
    ImmutableList<HttpsListener> getHttpsListeners();

    /**
     * Adds a {@link HttpListener} to the WebinterfaceConfig.
     * @param httpListener A new {@link HttpListener}. Must not be null
     */
    void addHttpListener(@NotNull HttpListener httpListener);

    /**
     * Adds a {@link HttpsListener} to the WebinterfaceConfig.
     * @param httpsListener A new {@link HttpsListener}. Must not be null
     */
    void addHttpsListener(@NotNull HttpsListener httpsListener);

}
