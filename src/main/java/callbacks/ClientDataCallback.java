package callbacks;

import app.persistence.ClientData;
import app.persistence.ClusterPersistence;
import app.persistence.ConnectionInfo;
import app.persistence.SessionInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import futures.FutureHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the session of a client with its connection into {@link ClientData}: once the session has
 * arrived, the connection is asked from the node the session names as the client's node. A
 * missing session gives {@link ClientData#EMPTY}; a connection that cannot be loaded leaves the
 * session without connection, which the detail view reports as "could not be loaded".
 */
public class ClientDataCallback implements FutureCallback<SessionInfo> {

    private static final Logger log = LoggerFactory.getLogger(ClientDataCallback.class);

    private final SettableFuture<ClientData> future;
    private final String clientId;
    private final ClusterPersistence persistence;

    public ClientDataCallback(final SettableFuture<ClientData> future, final String clientId, final ClusterPersistence persistence) {
        this.future = future;
        this.clientId = clientId;
        this.persistence = persistence;
    }

    @Override
    public void onSuccess(final SessionInfo session) {
        try {
            if (session == null || !session.isPresent() || session.getSessionDetails() == null) {
                future.set(ClientData.EMPTY);
                return;
            }
            final String connectedNode = session.getSessionDetails().getNodeId();
            FutureHelper.addCallback(persistence.getConnection(clientId, connectedNode), new FutureCallback<ConnectionInfo>() {
                @Override
                public void onSuccess(final ConnectionInfo connection) {
                    future.set(new ClientData(session, connection));
                }

                @Override
                public void onFailure(final Throwable t) {
                    log.warn("Could not load the connection of client {} from node {}", clientId, connectedNode, t);
                    future.set(new ClientData(session, ConnectionInfo.EMPTY));
                }
            });
        } catch (final Throwable t) {
            future.setException(t);
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        future.setException(t);
    }
}
