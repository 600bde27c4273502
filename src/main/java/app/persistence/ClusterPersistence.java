/*
 * Looks up client data in a cluster by asking the node the client is connected to, and answers the
 * synchronous variants from local stores. getClientData starts with getSession and passes its
 * result, with the target future and this instance, to ClientDataCallback. getSession and
 * getConnection first ask whether any node is older than VERSION; only then do they fetch the
 * connected node's own version and skip the remote request for a node older than that.
 * getSessionNow and getConnectionNow build results immediately from the local client index and the
 * details factory.
 */
package app.persistence;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import javax.inject.Inject;

import component.Component;
import callbacks.ClientDataCallback;
import attributes.ClientRecord;
import nodes.NodeRegistry;
import futures.FutureHelper;
import transport.ClusterRequestSender;
import qualifiers.ClusterNodeQualifier;
import requests.ConnectionDetailRequest;
import requests.SessionDetailRequest;
import store.ClientSessionStore;
import transformers.ConnectionDetailTransformer;
import transformers.SessionDetailTransformer;
import util.ExpiryCheck;
import cluster.ClusterNodeRegistry;

@Component
public class ClusterPersistence implements ClientPersistence {

    private final NodeRegistry nodeRegistry;
    private final ClusterRequestSender requestSender;
    private final ClientDetailsFactory detailsFactory;
    private final ClientSessionStore clientIndex;
    /**
     * Reports whether any node is older than a version, fetches a single node's version
     * asynchronously, and compares version strings.
     */
    private final ClusterNodeRegistry versionComparator;

    /**
     * Minimum version a node must report to receive detail requests while older nodes exist in the
     * cluster.
     */
    private final static String VERSION = "3.3.0";

    @Inject
    public ClusterPersistence(@ClusterNodeQualifier NodeRegistry nodeRegistry, ClusterRequestSender requestSender, ClientDetailsFactory detailsFactory, ClientSessionStore clientIndex, ClusterNodeRegistry versionComparator) {
        this.nodeRegistry = nodeRegistry;
        this.requestSender = requestSender;
        this.detailsFactory = detailsFactory;
        this.clientIndex = clientIndex;
        this.versionComparator = versionComparator;
    }

    @Override
    public ListenableFuture<ClientData> getClientData(@NotNull String clientId) {
        // Every failure, including a null id, is delivered through the returned future rather than
        // thrown.
        final SettableFuture<ClientData> future = SettableFuture.create();
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            // The callback completes the future from the session result; this instance is passed
            // so it can make further calls.
            FutureHelper.addCallback(getSession(clientId), new ClientDataCallback(future, clientId, this));
        } catch (Throwable t) {
            future.setException(t);
        }
        return future;
    }

    @Override
    public ListenableFuture<SessionInfo> getSession(@NotNull String clientId) {
        // Unlike getClientData, a null id throws here instead of failing the future.
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        final SettableFuture<SessionInfo> future = SettableFuture.create();

        // The cluster-wide check comes first so the per-node version fetch only runs when some
        // node is outdated.
        boolean hasOlderNode = this.versionComparator.hasNodeOlderThan(VERSION);
        final String connectedNode = nodeRegistry.getConnectedNode(clientId);

        if (!hasOlderNode) {
            // if no one has an older version, then just fetch session detail
            future.setFuture(fetchSession(clientId, connectedNode));
        } else {
            // check that the remote node has a newer version
            final ListenableFuture<String> versionNodeAsync = this.versionComparator.getVersionAsync(connectedNode);
            Futures.addCallback(versionNodeAsync, new FutureCallback<String>() {
                @Override
                public void onSuccess(@Nullable String versionConnectedNode) {
                    // A result below 0 means the connected node is older than VERSION.
                    if (versionComparator.compareVersions(versionConnectedNode, VERSION) < 0) {
                        // if the remote node does not have the updated version, then return client not found

                        SessionInfo empty = new SessionInfo();
                        future.set(empty);
                    } else {
                        // if the remote node has a newer version, then fetch session
                        future.setFuture(fetchSession(clientId, connectedNode));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed version lookup fails the session future.
                    future.setException(t);
                }
            });
        }
        return future;
    }

    private ListenableFuture<SessionInfo> fetchSession(@NotNull String clientId, String connectedNode) {
        final SessionDetailRequest detailRequest = new SessionDetailRequest(clientId);
        // The reply is decoded as SessionInfo and then passed through SessionDetailTransformer.
        return requestSender.send(detailRequest, connectedNode, SessionInfo.class).transform(new SessionDetailTransformer());
    }

    @Override
    public ListenableFuture<ConnectionInfo> getConnection(@NotNull String clientId, @NotNull String connectedNode) {
        // Both arguments are checked before any future exists, so nulls throw rather than fail the
        // future.
        Preconditions.checkNotNull(connectedNode, "Connected Node must not be null");
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");

        final SettableFuture<ConnectionInfo> future = SettableFuture.create();
        boolean hasOlderNode = this.versionComparator.hasNodeOlderThan(VERSION);
        if (!hasOlderNode) {
            future.setFuture(fetchConnection(clientId, connectedNode));
        } else {
            final ListenableFuture<String> versionNodeAsync = this.versionComparator.getVersionAsync(connectedNode);

            Futures.addCallback(versionNodeAsync, new FutureCallback<String>() {
                @Override
                public void onSuccess(@Nullable String versionConnectedNode) {
                    // Unlike getSession, an outdated node yields a null ConnectionInfo rather than
                    // an empty object, so callers must handle null.
                    if (versionComparator.compareVersions(versionConnectedNode, VERSION) < 0) {
                        // if the remote node does not have the updated version, then return client not found

                        future.set(null);
                    } else {
                        // if the remote node has a newer version, then fetch connection
                        future.setFuture(fetchConnection(clientId, connectedNode));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(t);
                }
            });
        }

        return future;
    }

    private ListenableFuture<ConnectionInfo> fetchConnection(@NotNull String clientId, @NotNull String connectedNode) {
        final ConnectionDetailRequest connectionRequest = new ConnectionDetailRequest(clientId);
        // Same request pattern as fetchSession, decoded as ConnectionInfo and passed through
        // ConnectionDetailTransformer.
        return requestSender.send(connectionRequest, connectedNode, ConnectionInfo.class).transform(new ConnectionDetailTransformer());
    }

    @Override
    public SessionInfo getSessionNow(@NotNull String clientId) {
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");

        // An unknown client gives the shared SessionInfo.EMPTY, whose present flag is false.
        ClientRecord clientRecord = clientIndex.loadClient(clientId);
        if (clientRecord == null) {
            return SessionInfo.EMPTY;
        }

        // Only active or persistent sessions are reported; an inactive clean session counts as
        // absent.
        if (clientRecord.isActive() || clientRecord.isPersistent()) {
            // The boxed Long is unboxed in the subtraction below, so it must be non-null for any
            // loaded client.
            Long updateTimeStamp = clientIndex.getLastSeen(clientId);
            // Elapsed milliseconds since last seen; e.g. last seen 60000 ms ago gives 60000, which
            // ExpiryCheck tests against the record.
            if (ExpiryCheck.isExpired(clientRecord, System.currentTimeMillis() - updateTimeStamp)) {
                return SessionInfo.EMPTY;
            }
            // The record is non-null here, so the factory returns details rather than null.
            SessionDetails sessionDetails = detailsFactory.createSessionDetails(clientId, clientRecord);
            SessionInfo sessInfo = new SessionInfo();
            sessInfo.setPresent(true);
            sessInfo.setSessionDetails(sessionDetails);
            return sessInfo;
        }

        return SessionInfo.EMPTY;
    }

    @Override
    public ConnectionInfo getConnectionNow(@NotNull String clientId) {
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");
        // A client without a channel here gives a ConnectionInfo with connected false and null
        // details; the result itself is never null.
        ConnectionDetails connectionDetails = detailsFactory.createConnectionDetails(clientId);
        ConnectionInfo connInfo = new ConnectionInfo();
        if (connectionDetails != null)
            connInfo.setConnected(true);
        connInfo.setDetails(connectionDetails);
        return connInfo;
    }


}
