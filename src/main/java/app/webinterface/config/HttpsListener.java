/*
 * Holds the settings for one HTTPS endpoint: port, bind address, allowed TLS protocols and cipher
 * suites, and the keystore path with its two passwords. The class has no setters. The values
 * either come through the full constructor or stay at their defaults from the empty one.
 */
package app.webinterface.config;

import com.google.common.base.Preconditions;
import com.hivemq.spi.annotations.NotNull;

import java.util.List;

public class HttpsListener {

    private int port;
    private String bindAddress;
    private List<String> protocols;
    private List<String> cipherSuites;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyManagerPassword;

    /**
     * Leaves port at 0 and every reference field null.
     */
    public HttpsListener() {
    }

    public HttpsListener(final int port, @NotNull final String bindAddress, @NotNull final List<String> protocols, @NotNull final List<String> cipherSuites, @NotNull final String keyStorePath, @NotNull final String keyStorePassword, @NotNull final String keyManagerPassword) {
        // Each check throws a NullPointerException with its message. port is not range-checked, so
        // zero or negative values are accepted.
        Preconditions.checkNotNull(bindAddress, "Bindaddress must not be null");
        Preconditions.checkNotNull(protocols, "Protocols must not be null");
        Preconditions.checkNotNull(cipherSuites, "Ciphersuites must not be null");
        Preconditions.checkNotNull(keyStorePath, "Path must not be null");
        Preconditions.checkNotNull(keyStorePassword, "Password must not be null");
        Preconditions.checkNotNull(keyManagerPassword, "Private key password must not be null");
        this.port = port;
        this.bindAddress = bindAddress;
        // The lists are stored without copying, so later changes by the caller show through the
        // getters.
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.keyManagerPassword = keyManagerPassword;
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public List<String> getCipherSuites() {
        return cipherSuites;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyManagerPassword() {
        return keyManagerPassword;
    }
}
