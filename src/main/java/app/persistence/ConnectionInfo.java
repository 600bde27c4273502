/*
 * Mutable result of a connection lookup: connected says whether details were found and details
 * holds them or null; the shared EMPTY has connected false.
 */
package app.persistence;

public class ConnectionInfo {

    public static final ConnectionInfo EMPTY = new ConnectionInfo();

    private boolean connected;

    private ConnectionDetails details;

    public boolean isConnected() {
        return connected;
    }

    public void setDetails(ConnectionDetails details) {
        this.details = details;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public ConnectionDetails getDetails() {
        return details;
    }

}
