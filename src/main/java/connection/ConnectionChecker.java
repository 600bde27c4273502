package connection;

import attributes.ClientRecord;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import component.Component;

import javax.inject.Inject;

import persistence.store.BucketHasher;

import config.ConfigReader;

import store.ClientSessionStore;

import transport.ClusterRequestSender;

/**
 * The connections of the client sessions this node keeps, as their records tell them.
 */
@Component
public class ConnectionChecker {

    private final ClientSessionStore sessionStore;
    private final ClusterRequestSender requestSender;
    private final int bucketCount;

    @Inject
    public ConnectionChecker(final ClientSessionStore sessionStore, final ClusterRequestSender requestSender, final ConfigReader configReader) {
        this.sessionStore = sessionStore;
        this.requestSender = requestSender;
        this.bucketCount = configReader.getInt("persistence.bucket.count");
    }

    public boolean isConnected(@NotNull final String clientId) {
        final ClientRecord record = sessionStore.loadClient(clientId);
        return record != null && record.isConnected();
    }

    /**
     * Ends the client's connection when it is on a node that has left the cluster.
     */
    public ListenableFuture<Void> clearConnection(@NotNull final String clientId) {
        final ClientRecord record = sessionStore.loadClient(clientId);
        if (record != null && record.isConnected() && !requestSender.isNodeConnected(record.getNodeId())) {
            return removeConnection(clientId, record.getNodeId());
        }
        return Futures.immediateFuture(null);
    }

    /**
     * Ends the client's connection when it is on the node.
     */
    public ListenableFuture<Void> removeConnection(@NotNull final String clientId, @NotNull final String nodeId) {
        sessionStore.swapClient(clientId, nodeId, System.currentTimeMillis(), BucketHasher.bucketIndex(clientId, bucketCount));
        return Futures.immediateFuture(null);
    }
}
