package cluster.session;

import app.persistence.ClientConnection;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.List;
import java.util.Set;

import outgoing.ClientMessage;

/**
 * The client sessions of the cluster as the broker and the web interface use them, beside
 * {@link attributes.ClientDataStore}.
 */
public interface ClientSessionInfoLayout {

    ListenableFuture<Boolean> isSessionActiveAsync(@NotNull String clientId);

    boolean isSessionActiveLocally(@NotNull String clientId);

    ListenableFuture<Boolean> isConnectedAsync(@NotNull String clientId);

    /**
     * The client left this node.
     */
    ListenableFuture<Void> removeAsync(@NotNull String clientId, boolean ignored);

    /**
     * The client connected to this node; the future holds its pending messages.
     */
    ListenableFuture<ClientMessage> connectClientToLocalNode(@NotNull String clientId, boolean isCleanStart, int sessionExpiry);

    /**
     * The node left the cluster: the sessions of its clients end there.
     */
    ListenableFuture<Void> cleanupAsync(@NotNull String nodeId);

    /**
     * The client list rows of every node, bucket by bucket: first the stored sessions, then the
     * connected clients.
     */
    List<ListenableFuture<Set<ClientConnection>>> collectNodeClientsAsync();

    /**
     * Removes the sessions that have ended.
     */
    ListenableFuture<Void> runCleanupAsync();
}
