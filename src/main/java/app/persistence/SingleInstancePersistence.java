/*
 * Serves client data on a node without clustering. getClientData builds session and connection
 * details synchronously from the local client store and the details factory and wraps them in an
 * already-completed future. The other four interface methods are cluster-only and throw
 * ClusterOperationUnsupportedException as soon as they are called.
 */
package app.persistence;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import javax.inject.Inject;

import component.Component;
import attributes.ClientRecord;
import writer.ClusterOperationUnsupportedException;
import store.ClientSessionStore;
import util.ExpiryCheck;

@Component
public class SingleInstancePersistence implements ClientPersistence {

    private final ClientSessionStore clientStore;
    private final ClientDetailsFactory detailsFactory;

    @Inject
    public SingleInstancePersistence(ClientSessionStore clientStore, ClientDetailsFactory detailsFactory) {
        this.clientStore = clientStore;
        this.detailsFactory = detailsFactory;
    }

    @Override
    public ListenableFuture<ClientData> getClientData(@NotNull String clientId) {
        // Every failure, including a null id, becomes a failed future instead of a thrown
        // exception.
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            ClientRecord clientRecord = clientStore.loadClient(clientId);
            if (clientRecord == null) {
                // An unknown client gets the shared ClientData.EMPTY.
                return Futures.immediateFuture(ClientData.EMPTY);
            }
            // Inactive non-persistent clients are reported as empty, the same as unknown ones.
            if (clientRecord.isActive() || clientRecord.isPersistent()) {
                // The boxed value is unboxed in the subtraction below, so a null last-seen throws
                // and ends in a failed future.
                Long updateTimeStamp = clientStore.getLastSeen(clientId);
                // Elapsed milliseconds since last seen, tested by ExpiryCheck against the record;
                // an expired session returns EMPTY.
                if (ExpiryCheck.isExpired(clientRecord, System.currentTimeMillis() - updateTimeStamp)) {
                    return Futures.immediateFuture(ClientData.EMPTY);
                }
                SessionDetails sessionDetails = detailsFactory.createSessionDetails(clientId, clientRecord);
                // Connection details are looked up only when session details exist; a client with
                // no channel still gets session data with connected false.
                ConnectionDetails connectionDetails = (sessionDetails != null) ? detailsFactory.createConnectionDetails(clientId) : null;
                SessionInfo sessInfo = new SessionInfo();
                ConnectionInfo connInfo = new ConnectionInfo();
                // present and connected come from null checks, so each flag matches whether its
                // details are set.
                sessInfo.setPresent(sessionDetails != null);
                sessInfo.setSessionDetails(sessionDetails);
                connInfo.setDetails(connectionDetails);
                connInfo.setConnected(connectionDetails != null);
                return Futures.immediateFuture(new ClientData(sessInfo, connInfo));
            } else return Futures.immediateFuture(ClientData.EMPTY);
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    @Override
    public ListenableFuture<SessionInfo> getSession(@NotNull String clientId) {
        // Throws at once rather than returning a failed future.
        throw new ClusterOperationUnsupportedException("Cluster persistence method 'getDetailSession' not implemented in single instance persistence");
    }

    @Override
    public ListenableFuture<ConnectionInfo> getConnection(@NotNull String clientId, @NotNull String connectedNode) {
        throw new ClusterOperationUnsupportedException("Cluster persistence method 'getDetailConnection' not implemented in single instance persistence");
    }

    @Override
    public SessionInfo getSessionNow(@NotNull String clientId) {
        throw new ClusterOperationUnsupportedException("Cluster persistence method 'handleClientDetailSessionRequest' not implemented in single instance persistence");
    }

    @Override
    public ConnectionInfo getConnectionNow(@NotNull String clientId) {
        throw new ClusterOperationUnsupportedException("Cluster persistence method 'handleClientDetailConnectionRequest' not implemented in single instance persistence");
    }
}
