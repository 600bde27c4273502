/*
 * Wires this node into the cluster's request transport. At construction it registers one handler
 * per session request type, each passing the work to ClusterSessionPersistence or to the local
 * channel registry and client service, and it starts one daemon thread that runs the session
 * cleanup at a fixed delay. It then adds itself to the request sender as a state listener, so
 * onStateChanged either stops that thread when the local node dies or starts the cleanup for a
 * dead remote node. With the cluster off, none of this happens.
 */
package cluster.session;

import app.persistence.SubscriptionHolder;

import channels.ChannelRegistry;

import cluster.ClusterState;
import cluster.StateListener;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.spi.annotations.NotNull;

import config.ClusterEnabledCheck;
import config.ConfigReader;

import executors.ClusterExecutor;

import futures.FutureHelper;

import io.netty.channel.Channel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import records.ClientRecords;

import requests.AddClientRequest;
import requests.AllClientsRequest;
import requests.BucketClientsRequest;
import requests.BucketSessionsRequest;
import requests.ClientConnectRequest;
import requests.ClientDisconnectRequest;
import requests.ClientTakeoverRequest;
import requests.ForcedDisconnectRequest;
import requests.GetClientRequest;
import requests.GroupMembersRequest;
import requests.PasswordRequest;
import requests.Subscription;

import session.ClientService;

import subscriptions.LegacySubscriptionsRequest;
import subscriptions.SubscriptionsRequest;

import transport.JGroupsRequestSender;
import transport.RequestHandler;
import transport.RequestHandlerRegistry;

/**
 * When the cluster is on: answers the requests of {@link ClusterSessionPersistence} on this node,
 * ends there the sessions of the clients of a node that leaves the cluster, and removes the ended
 * sessions every "cleanup_job.schedule" seconds until this node stops.
 */
@Singleton
public class SessionRequestHandlers implements StateListener {

    /**
     * Kept as providers so that onStateChanged resolves the persistence and the sender on each
     * call. Both are assigned before the cluster check because final fields must be set on every
     * constructor path, including the early return.
     */
    private final Provider<ClusterSessionPersistence> persistence;
    private final Provider<JGroupsRequestSender> requestSender;
    /**
     * Stays null when the cluster is off, because it is only created after the handlers are
     * registered.
     */
    private ScheduledExecutorService scheduler;

    @Inject
    SessionRequestHandlers(final ClusterEnabledCheck clusterCheck, final Provider<ClusterSessionPersistence> persistence,
                           final RequestHandlerRegistry handlers, final Provider<JGroupsRequestSender> requestSender,
                           final ChannelRegistry channels, final Provider<ClientService> clientService, final ConfigReader configReader,
                           @ClusterExecutor final Provider<ListeningExecutorService> executor) {
        this.persistence = persistence;
        this.requestSender = requestSender;
        // With the cluster off, no handler is registered, no cleanup thread starts and this object
        // is not added as a state listener.
        if (!clusterCheck.isClusterEnabled()) {
            return;
        }
        // Resolved once here and captured by every handler lambda below.
        final ClusterSessionPersistence sessions = persistence.get();
        handlers.register(ClientConnectRequest.class, (request, sender) ->
                sessions.connectClient(request.getClientId(), request.isCleanStart(), request.getConnectedNodeId(), request.getSessionExpiry()));
        handlers.register(ClientDisconnectRequest.class, (request, sender) -> sessions.releaseClient(request.getClientId(), request.getAddress()));
        // The node the client is connected to ends the connection as the broker does, or answers
        // false when the client is not connected here.
        handlers.register(ForcedDisconnectRequest.class, (request, sender) -> channels.getChannel(request.getClientId()) == null
                ? Futures.immediateFuture(false)
                : clientService.get().disconnectClient(request.getClientId(), !request.isFireWill()));
        // Closes the local connection, if there is one, and answers at once with null without
        // waiting for the close to finish.
        handlers.register(ClientTakeoverRequest.class, (request, sender) -> {
            final Channel channel = channels.getChannel(request.getClientId());
            if (channel != null) {
                channel.close();
            }
            return Futures.immediateFuture(null);
        });
        handlers.register(GetClientRequest.class, (request, sender) -> Futures.immediateFuture(sessions.getLocalClient(request.getClientId())));
        handlers.register(PasswordRequest.class, (request, sender) -> sessions.findConnectedNode(request.getClientId(), executor.get()));
        handlers.register(GroupMembersRequest.class, (request, sender) -> Futures.immediateFuture(sessions.getNodeClients(request.getClients())));
        handlers.register(AllClientsRequest.class, (request, sender) -> sessions.getStoredClientIds());
        handlers.register(BucketClientsRequest.class, (request, sender) ->
                Futures.immediateFuture(new SubscriptionHolder(sessions.getClientConnections(request.getBucket()))));
        handlers.register(BucketSessionsRequest.class, (request, sender) ->
                Futures.immediateFuture(new SubscriptionHolder(sessions.getChannelConnections(request.getBucket()))));
        // Kept in locals so the two batch requests below reuse the same per-item logic, each item
        // handled as if it had arrived alone with the batch's sender.
        final RequestHandler<AddClientRequest, Void> replace = (request, sender) -> sessions.replaceClient(request.getClientId(),
                ClientRecords.fromSlot(request.getSlot(), request.getSessionExpiry()), request.getTimestamp(), request.getExpiryPolicy());
        final RequestHandler<Subscription, Void> merge = (request, sender) ->
                sessions.mergeClient(request.getClientId(), request.getRecord(), request.getTimestamp(), request.getExpiryPolicy());
        handlers.register(AddClientRequest.class, replace);
        handlers.register(Subscription.class, merge);
        handlers.register(LegacySubscriptionsRequest.class, (request, sender) -> applyAll(request.getClients(), replace, sender));
        handlers.register(SubscriptionsRequest.class, (request, sender) -> applyAll(request.getSubscriptions(), merge, sender));

        // Throws IllegalArgumentException when the key has no value and NumberFormatException when
        // it is not a whole number. For example, 300 puts the first run 300 seconds after start.
        final long period = configReader.getLong("cleanup_job.schedule");
        scheduler = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("session-cleanup-%d").setDaemon(true).build());
        // Passed as a Runnable, so the future that runCleanupAsync returns is dropped and each
        // delay counts from when the call returns, not from when the cleanup completes.
        scheduler.scheduleWithFixedDelay(sessions::runCleanupAsync, period, period, TimeUnit.SECONDS);
        requestSender.get().addStateListener(this);
    }

    /**
     * Calls the handler on each item in iteration order and hands the resulting futures to
     * FutureHelper.allOf. If one handle call throws, the method exits at once: later items are not
     * handled, while futures already started keep going.
     */
    private static <T> ListenableFuture<Void> applyAll(final Iterable<T> requests, final RequestHandler<T, Void> handler, final String sender)
            throws Exception {
        final ImmutableList.Builder<ListenableFuture<Void>> applied = ImmutableList.builder();
        for (final T request : requests) {
            applied.add(handler.handle(request, sender));
        }
        return FutureHelper.allOf(applied.build());
    }

    @Override
    public void onStateChanged(@NotNull final ClusterState state, @NotNull final String nodeId) {
        // The local-node test must come first, since both branches match DEAD. Losing this node
        // stops the cleanup schedule, while any other dead node has its clients' sessions ended
        // here; other states are ignored.
        if (state == ClusterState.DEAD && nodeId.equals(requestSender.get().getLocalNodeId())) {
            scheduler.shutdown();
        } else if (state == ClusterState.DEAD) {
            persistence.get().cleanupAsync(nodeId);
        }
    }
}
