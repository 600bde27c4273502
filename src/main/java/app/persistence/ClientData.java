/*
 * Pairs one client's session information with its connection information in a mutable holder. The
 * persistence classes return it from getClientData, and the shared EMPTY instance stands for a
 * client that is unknown, expired or has no session.
 */
package app.persistence;

public class ClientData {

    public static final ClientData EMPTY = new ClientData(SessionInfo.EMPTY, ConnectionInfo.EMPTY);

    private SessionInfo session;
    private ConnectionInfo connection;

    public ClientData(SessionInfo session, ConnectionInfo connection) {
        this.session = session;
        this.connection = connection;
    }

    public ClientData() {
    }


    public SessionInfo getSession() {
        return session;
    }

    public void setSession(SessionInfo session) {
        this.session = session;
    }

    public ConnectionInfo getConnection() {
        return connection;
    }

    public void setConnection(ConnectionInfo connection) {
        this.connection = connection;
    }

}
