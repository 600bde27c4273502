package app.webinterface.config;

/**
 * Holds the port and bind address of one plain HTTP listener.
 */
public class HttpListener {

    private final int port;
    private final String bindAddress;

    public HttpListener(final int port, final String bindAddress) {
        this.port = port;
        this.bindAddress = bindAddress;
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }
}
