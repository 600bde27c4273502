/*
 * Tracks client sessions across a cluster: each client id has a responsible node, and per-client
 * work runs on this node only when it is that node, otherwise it is sent there as a cluster
 * request. Local work is submitted to requestDispatcher keyed by client id, and each task is
 * handed a bucket index that it passes to every sessionStore call, while sessionMappings holds the
 * expiry policy per client. A connect runs connectClient, then optionally takeOverAsync, then
 * startSessionAsync, cleanupSessionAsync, addClient and getPendingMessagesAsync. releaseClient,
 * removeSessionAsync and cleanupAsync undo connections. Store-wide scans use submitAll over bucket
 * lists, and results come back as ListenableFutures, with many methods turning thrown errors into
 * failed futures.
 */
package cluster.session;

import component.Component;

import channels.ChannelRegistry;

import cleaner.SessionCleaner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.hivemq.spi.message.MessageWithID;

import config.ConfigReader;

import connection.ConnectionChecker;

import app.persistence.ClientConnection;
import app.persistence.SubscriptionHolder;

import executors.CallbackExecutor;
import executors.ClusterExecutor;

import expiry.ExpiryComparator;
import expiry.ExpiryPolicy;

import futures.FutureHelper;

import persistence.store.BucketHasher;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import messages.InflightMessageStore;

import nodes.NodeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import outgoing.ClientMessage;

import qualifiers.ClusterNodeQualifier;

import persistence.AttributePersistence;
import persistence.AttributeQuery;
import persistence.ClientIdRequest;

import attributes.ClientDataStore;
import attributes.ClientRecord;
import records.ClientRecords;

import publish.StringSetMerger;

import requests.AddClientRequest;
import requests.AllClientsRequest;
import requests.BucketClientsRequest;
import requests.BucketRequest;
import requests.BucketSessionsRequest;
import requests.ClientConnectRequest;
import requests.ClientDisconnectRequest;
import requests.ClientTakeoverRequest;
import requests.ForcedDisconnectRequest;
import requests.GetClientRequest;
import requests.GroupMembersRequest;
import requests.PasswordRequest;
import requests.Subscription;

import responses.ClassResponseMapper;

import rpc.RequestFuture;

import sessions.SessionExpiryStore;

import store.ClientSessionStore;

import subscriptions.SubscriptionStore;

import tasks.FetchQueuedMessagesTask;
import tasks.ReplaceClientTask;

import transport.ClusterRequestSender;

import util.ChannelAttributes;
import util.ChannelUtils;
import util.ErrorLogger;

import cluster.ClusterNodeRegistry;

import writer.AbstractSessionService;
import writer.Client;
import writer.ClientEntry;
import writer.SessionMappings;
import writer.SessionSlots;
import writer.SingleWriterService;
import writer.WriterSlot;

/**
 * Cluster implementation of the client session persistence layer
 */
@Component
public class ClusterSessionPersistence extends AbstractSessionService<ClientRecord> implements ClientSessionInfoLayout, ClientDataStore {

    private static final Logger log = LoggerFactory.getLogger(ClusterSessionPersistence.class);

    /**
     * Holds the session records. Per-client code reads and writes it inside requestDispatcher
     * tasks using the bucket index the task is given, while resolveAddress and getLocalClient read
     * it directly.
     */
    private final ClientSessionStore sessionStore;
    private final ConnectionChecker connectionChecker;
    private final SubscriptionStore clientSubscriptions;
    /**
     * Only its clearQueue is used here, as one of the clears in cleanupSessionAsync.
     */
    private final SessionExpiryStore queuedMessageStore;
    /**
     * Source of the pending outgoing messages returned to a client once its session has started.
     */
    private final InflightMessageStore outgoingMessages;
    /**
     * Used only for the query-based removal in removeClientStateAsync, which runs only when no
     * node older than 3.3.0 is reported.
     */
    private final AttributePersistence cleanupService;
    /**
     * Used only for removeAttributes in removeClientStateAsync, under the same version condition
     * as cleanupService.
     */
    private final AttributePersistence attributeStore;
    private final ConfigReader configuration;
    /**
     * Injected separately from sessionStore, though of the same type. This class only calls
     * clearClient on it, synchronously at the start of cleanupSessionAsync.
     */
    private final ClientSessionStore clientRegistry;
    /**
     * Holds the expiry policy for each client. It is built from configuration in the constructor,
     * and is read and updated inside writer tasks and passed to ReplaceClientTask and
     * FetchQueuedMessagesTask.
     */
    private final SessionMappings sessionMappings;
    private final ExpiryComparator expiryComparator;
    /**
     * Supplies the version checks that decide request formats in addClient, whether attribute
     * cleanup runs, and whether bucket requests are sent at all.
     */
    private final ClusterNodeRegistry versionChecker;
    /**
     * Used only as the executor that disconnectClient passes to findConnectedNode.
     */
    private final ListeningExecutorService clusterExecutor;
    /**
     * Writer slot for client sessions, taken from the SingleWriterService. submit runs a task for
     * one client id, submitToBucket runs one for a given bucket, and submitAll runs one task per
     * writer, each receiving its list of buckets.
     */
    private final WriterSlot requestDispatcher;
    private final ChannelRegistry channelRegistry;
    /**
     * Package-visible. startSessionAsync calls cleanup on it for an expired session, and it is
     * handed to FetchQueuedMessagesTask.
     */
    final SessionCleaner sessionCleaner;
    /**
     * Pool built in the constructor and used only by collectNodeClientsAsync, whose tasks block
     * while waiting for remote replies.
     */
    private final ListeningExecutorService sessionExecutor;
    /**
     * Used only to run the merge callback in getSubscriptions.
     */
    private final ListeningExecutorService callbackExecutor;

    private final int bucketCount;

    /**
     * Stores the collaborators, reads the bucket count and executor sizing from configuration, and
     * builds the private session executor. Configuration keys missing or invalid here surface as
     * exceptions from construction.
     */
    @Inject
    public ClusterSessionPersistence(final ClientSessionStore sessionStore,
            final ClusterRequestSender requestSender, @ClusterNodeQualifier final NodeRegistry nodeRegistry,
            final ConnectionChecker connectionChecker,
            final SubscriptionStore clientSubscriptions, final SessionExpiryStore queuedMessageStore,
            final InflightMessageStore outgoingMessages, final AttributePersistence cleanupService, final AttributePersistence attributeStore,
            final ConfigReader configuration, final ClientSessionStore clientRegistry, final ExpiryComparator expiryComparator,
            final ClusterNodeRegistry versionChecker, final SingleWriterService writerService,
            @ClusterExecutor final ListeningExecutorService clusterExecutor,
            final ChannelRegistry channelRegistry, @CallbackExecutor final ListeningExecutorService callbackExecutor,
            final SessionCleaner sessionCleaner) {

        // The superclass keeps nodeRegistry and requestSender, which this class uses as inherited
        // fields for node lookup, the local node id and cluster requests.
        super(nodeRegistry, requestSender, ClientRecord.class);

        this.sessionStore = sessionStore;
        this.connectionChecker = connectionChecker;
        this.clientSubscriptions = clientSubscriptions;
        this.queuedMessageStore = queuedMessageStore;
        this.outgoingMessages = outgoingMessages;
        this.cleanupService = cleanupService;
        this.attributeStore = attributeStore;
        this.configuration = configuration;
        this.clientRegistry = clientRegistry;
        this.expiryComparator = expiryComparator;
        this.versionChecker = versionChecker;
        // Bucket loops and the bucket hashing in getChannelConnections use this count.
        this.bucketCount = configuration.getInt("persistence.bucket.count");
        requestDispatcher = writerService.getClientSessionSlot();
        this.clusterExecutor = clusterExecutor;
        sessionMappings = new SessionMappings(configuration);
        this.channelRegistry = channelRegistry;
        this.sessionCleaner = sessionCleaner;
        this.callbackExecutor = callbackExecutor;

        // Pool size and idle timeout in seconds for sessionExecutor. For example, size 4 and
        // timeout 60 give four threads that each end after 60 idle seconds.
        final int poolSize = configuration.getInt("persistence.client-session.executor.size");
        final int poolTimeout = configuration.getInt("persistence.client-session.executor.timeout");

        final ThreadFactory factory =
                new ThreadFactoryBuilder().setNameFormat("client-session-executor-%d").build();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past poolSize and extra tasks wait in the queue. A size below 1 or a negative timeout
        // makes this constructor throw IllegalArgumentException.
        final ThreadPoolExecutor executor =
                new ThreadPoolExecutor(poolSize, poolSize, poolTimeout, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                        factory);
        // Lets even core threads end after poolTimeout idle seconds, so an idle pool shrinks to
        // zero threads. With a timeout of 0 this call throws IllegalArgumentException.
        executor.allowCoreThreadTimeOut(true);
        // The decorator makes submit return ListenableFuture, which collectNodeClientsAsync hands
        // back to its callers.
        sessionExecutor = MoreExecutors.listeningDecorator(executor);
    }

    /**
     * Fetches the record through getClient, locally or from the responsible node, and maps it with
     * isSessionActive. A missing record gives false, a failed lookup fails the result, and a null
     * id becomes a failed future rather than a throw.
     */
    @Override
    public ListenableFuture<Boolean> isSessionActiveAsync(@NotNull final String clientId) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            final ListenableFuture<ClientRecord> future = getClient(clientId);
            final SettableFuture<Boolean> result = SettableFuture.create();
            FutureHelper.addCallback(future, new FutureCallback<ClientRecord>() {
                @Override
                public void onSuccess(final ClientRecord entry) {
                    result.set(isSessionActive(entry));
                }

                @Override
                public void onFailure(final Throwable e) {
                    result.setException(e);
                }
            });
            return result;
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Reads only this node's store, outside the writer slot, so a record kept on another node is
     * not seen and gives false. A null id throws from getLocalClient.
     */
    @Override
    public boolean isSessionActiveLocally(@NotNull final String clientId) {
        return isSessionActive(getLocalClient(clientId));
    }

    /**
     * A session is active when a record exists and the client is connected or its session is
     * persistent.
     */
    private boolean isSessionActive(@Nullable final ClientRecord entry) {
        return entry != null && (entry.isConnected() || !entry.isCleanStart());
    }

    /**
     * Fetches the record through getClient. The answer is true only when a record exists and is
     * marked connected; a missing or disconnected record gives false.
     */
    @Override
    public ListenableFuture<Boolean> isConnectedAsync(@NotNull final String clientId) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            final ListenableFuture<ClientRecord> future = getClient(clientId);
            final SettableFuture<Boolean> result = SettableFuture.create();
            FutureHelper.addCallback(future, new FutureCallback<ClientRecord>() {
                @Override
                public void onSuccess(final ClientRecord bundle) {
                    if (bundle == null) {
                        result.set(false);
                    } else if (bundle.isConnected()) {
                        result.set(true);
                    } else {
                        result.set(false);
                    }
                }

                @Override
                public void onFailure(final Throwable e) {
                    result.setException(e);
                }
            });
            return result;
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * The flag is not used. The release is made on behalf of this node, so in releaseClient a
     * stored record is only acted on when it names the local node.
     */
    @Override
    public ListenableFuture<Void> removeAsync(@NotNull final String clientId, final boolean ignored) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            return releaseClient(clientId, requestSender.getLocalNodeId());
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Same as connectClient with this node as the node the client connected to. Checks and
     * failures become a failed future.
     */
    @Override
    public ListenableFuture<ClientMessage> connectClientToLocalNode(@NotNull final String clientId, final boolean isCleanStart,
            final int sessionExpiry) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            return connectClient(clientId, isCleanStart, requestSender.getLocalNodeId(),
                    sessionExpiry);
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Answers with the node that holds the client's live connection, by one of three paths: the
     * local node at once for a local clean channel, a writer-task check when this node is
     * responsible, or a PasswordRequest to the responsible node with the configured default
     * timeout, whose String reply is mapped on executor.
     */
    @Override
    public ListenableFuture<String> findConnectedNode(@NotNull final String clientId, final ExecutorService executor) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            final Channel channel = channelRegistry.getChannel(clientId);
            // A client with a local channel whose PERSISTENT_SESSION attribute is false is answered
            // with the local node at once, without consulting the store. If the attribute is unset,
            // unboxing throws and the catch below returns a failed future.
            final boolean isCleanStart =
                    channel != null && !channel.attr(ChannelAttributes.PERSISTENT_SESSION).get();
            if (isCleanStart) {
                return Futures.immediateFuture(requestSender.getLocalNodeId());
            }
            // getNodeForClient comes from the superclass; comparing it with the local id picks
            // between the writer-task path and the remote request below.
            final String assignedNodeId = getNodeForClient(clientId);
            if (assignedNodeId.equals(requestSender.getLocalNodeId())) {
                return requestDispatcher
                        .submit(clientId, new SingleWriterService.WeightedTask<String>() {
                            @Override
                            public String compute(final int bucketIndex, final ImmutableList<Integer> buckets,
                                                  final int bucketCount) {
                                final ClientRecord bundle = sessionStore.getClientInBucket(clientId, bucketIndex);
                                // The record's node is answered only if the record and the
                                // connection checker report the client connected. Otherwise this
                                // node is answered.
                                if (bundle != null && bundle.isConnected() &&
                                        connectionChecker.isConnected(clientId)) {
                                    // The stored node has left the cluster. removeAsync is started
                                    // without being awaited so the stale connection is released,
                                    // and the local node is answered instead.
                                    if (!requestSender.isNodeConnected(bundle.getNodeId())) {
                                        removeAsync(clientId, false);
                                        log.trace(
                                                "Issuing disconnect request, because node from persisted client session is not connected");
                                        return requestSender.getLocalNodeId();
                                    }
                                    return bundle.getNodeId();
                                }
                                return requestSender.getLocalNodeId();
                            }
                        });
            }
            // This node is not responsible, so the responsible node is asked and its String reply
            // is the answer.
            final PasswordRequest request = new PasswordRequest(clientId);
            final RequestFuture requestFuture = requestSender.sendRequestWithTimeout(request, assignedNodeId, String.class,
                    configuration.getLong("cluster.request.default_timeout"), executor);
            return requestFuture.transformOn(new ClassResponseMapper<>(String.class), executor);

        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Groups clients by the node that holds them. Clean-start clients with a local channel stay
     * local, and the rest are batched into one GroupMembersRequest per responsible node. For
     * example, with a local clean client a and clients b and c owned by N1, one request goes to
     * N1, and if N1 answers {N1:[b], N2:[c]} the result is {N1:[b], N2:[c], local:[a]}.
     */
    @Override
    public ListenableFuture<Map<String, Set<String>>> getGroupMembers(@NotNull final Set<String> clients,
            @NotNull final ExecutorService executor) {
        try {
            Preconditions.checkNotNull(clients, "Clients must not be null");
            Preconditions.checkNotNull(executor, "Executor service must not be null");
            final Map<String, Set<String>> nodeClients = new HashMap<>();
            final Set<String> localClients = new HashSet<>();

            for (final String client : clients) {
                final Channel channel = channelRegistry.getChannel(client);
                // As in findConnectedNode, a local channel whose PERSISTENT_SESSION attribute is
                // unset throws while unboxing, and the catch below turns that into a failed future
                // for the whole call.
                final boolean isCleanStart =
                        channel != null && !channel.attr(ChannelAttributes.PERSISTENT_SESSION).get();
                if (isCleanStart) { // local client with clean-start session
                    localClients.add(client);
                    continue;
                }
                // Non-local clients are bucketed by responsible node, so each node gets a single
                // request however many of its clients are in the set.
                final String responsibleNode = getNodeForClient(client);
                if (nodeClients.get(responsibleNode) == null) {
                    nodeClients.put(responsibleNode, new HashSet<String>());
                }
                nodeClients.get(responsibleNode).add(client);
            }

            // Each response is added to results by its callback. collectMapResults receives the
            // futures, the callbacks, the results list and future, and the merge below reads the
            // list that future yields.
            final List<Map<String, Set<String>>> results = new ArrayList<>();
            final Map<ListenableFuture, FutureHelper.Callback> futures = new ConcurrentHashMap<>();
            for (final String nodeId : nodeClients.keySet()) {
                final GroupMembersRequest request = new GroupMembersRequest(nodeClients.get(nodeId));
                final ListenableFuture futureResult =
                        requestSender.sendRequest(request, nodeId, Map.class).transform(new ClassResponseMapper<>(Map.class));
                futures.put(futureResult, new FutureHelper.Callback<Map>() {
                    @Override
                    public void onResult(final Map result) {
                        results.add(result);
                    }
                });
            }

            final SettableFuture<List<Map<String, Set<String>>>> future = SettableFuture.create();
            FutureHelper.collectMapResults(futures, results, future, executor);
            final SettableFuture<Map<String, Set<String>>> result = SettableFuture.create();
            final Map<String, Set<String>> merged = new HashMap<>();
            FutureHelper.addCallback(future, new FutureCallback<List<Map<String, Set<String>>>>() {
                @Override
                public void onSuccess(@Nullable final List<Map<String, Set<String>>> listResult) {
                    // Maps from different nodes are folded by key: the first set seen for a node
                    // id is kept and later sets for the same id are added into it. For example,
                    // [{N1:[b]}, {N1:[c]}] merges to {N1:[b, c]}.
                    for (final Map<String, Set<String>> result : listResult) {
                        for (final Map.Entry<String, Set<String>> entry : result.entrySet()) {
                            if (merged.get(entry.getKey()) == null) {
                                merged.put(entry.getKey(), entry.getValue());
                            } else {
                                merged.get(entry.getKey()).addAll(entry.getValue());
                            }
                        }
                    }

                    // The local node's key is always present after this step, holding at least the
                    // local clean clients, even when that set is empty.
                    final Set<String> localResult = merged.get(requestSender.getLocalNodeId());
                    if (localResult != null) {
                        localResult.addAll(localClients);
                    } else {
                        merged.put(requestSender.getLocalNodeId(), localClients);
                    }
                    result.set(merged);
                }

                @Override
                public void onFailure(final Throwable t) {
                    result.setException(t);
                }
            });
            return result;
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Applies a record received from another node on this node's writer for the client. The
     * incoming and stored expiry policies are compared with expiryComparator, and the result
     * decides whether the record is ignored, replaces the stored one, or is merged. Every branch
     * returns null, so the future only signals completion.
     */
    @Override
    public ListenableFuture<Void> mergeClient(@NotNull final String clientId, @NotNull final ClientRecord clientRecord,
            final long timestamp, final ExpiryPolicy expiry) {
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        Preconditions.checkNotNull(clientRecord, "Client session must not be null");
        return requestDispatcher
                .submit(clientId, new SingleWriterService.WeightedTask<Void>() {
                    @Override
                    public Void compute(final int bucketIndex, final ImmutableList<Integer> buckets, final int bucketCount) {
                        // getOrCreateExpiryPolicy guarantees a policy to compare against even for
                        // a client seen for the first time.
                        final ExpiryPolicy currentExpiry = sessionMappings.getOrCreateExpiryPolicy(clientId);
                        // The order of the isAfter arguments matters. If the current policy is
                        // after the incoming one, or equal to it, nothing is stored. If the
                        // incoming one is after the current one, the incoming record and policy
                        // replace the stored ones.
                        if (expiryComparator.isAfter(currentExpiry, expiry) || expiry.equals(currentExpiry)) {
                            return null;
                        } else if (expiryComparator.isAfter(expiry, currentExpiry)) {
                            sessionStore.putClient(clientId, clientRecord, timestamp, bucketIndex);
                            sessionMappings.putExpiryPolicy(clientId, expiry);
                        } else {
                            // Neither policy is ordered before the other. The stored record is
                            // kept unless it is absent, or it is disconnected while the incoming
                            // record is connected. The two policies are merged, the local node is
                            // recorded in the result, and the result is stored.
                            final ClientRecord currentClient =
                                    sessionStore.getClientInBucket(clientId, bucketIndex);
                            if (currentClient == null ||
                                    !currentClient.isConnected() && clientRecord.isConnected()) {
                                sessionStore.putClient(clientId, clientRecord, timestamp, bucketIndex);
                            }
                            currentExpiry.merge(expiry);
                            currentExpiry.addNodeId(requestSender.getLocalNodeId());
                            sessionMappings.putExpiryPolicy(clientId, currentExpiry);
                        }
                        return null;
                    }
                });
    }

    /**
     * The replacement logic lives in ReplaceClientTask, which runs on the client's writer with the
     * store, this service, the mappings, the incoming expiry policy and the local node id.
     */
    @Override
    public ListenableFuture<Void> replaceClient(@NotNull final String clientId, @NotNull final ClientRecord clientRecord,
            final long timestamp, final ExpiryPolicy expiry) {

        Preconditions.checkNotNull(clientId, "Client id must not be null");
        Preconditions.checkNotNull(clientRecord, "Client session must not be null");
        return requestDispatcher
                .submit(clientId, new ReplaceClientTask(clientId, clientRecord, timestamp, sessionStore, this,
                        sessionMappings,
                        expiry, requestSender.getLocalNodeId()));

    }

    /**
     * Synchronous lookup that reads the store directly rather than through the writer. A connected
     * record whose connection the checker confirms gives that record's node. Otherwise the
     * responsible node from nodeRegistry is returned.
     */
    @Override
    public String resolveAddress(@NotNull final String clientId) {
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        final ClientRecord cachedBundle = sessionStore.loadClient(clientId);

        if (cachedBundle != null && cachedBundle.isConnected() &&
                connectionChecker.isConnected(clientId)) {
            // If the node in the record has left the cluster, its stale entry is released. The
            // release is not awaited, and the local node answers.
            if (!requestSender.isNodeConnected(cachedBundle.getNodeId())) {
                releaseClient(clientId, cachedBundle.getNodeId());
                return requestSender.getLocalNodeId();
            }
            return cachedBundle.getNodeId();
        }
        return nodeRegistry.getResponsibleNode(clientId);

    }

    /**
     * Synchronous counterpart of getGroupMembers that groups by resolveAddress. For example,
     * clients a and b resolving to N1 and c to N2 give {N1:[a, b], N2:[c]}.
     */
    @Override
    public Map<String, Set<String>> getNodeClients(@NotNull final Set<String> clients) {
        Preconditions.checkNotNull(clients, "Clients must not be null");
        final Map<String, Set<String>> nodeClients = new HashMap<>();
        for (final String client : clients) {
            // Each lookup may start a release as a side effect, see resolveAddress. Empty
            // input gives an empty map.
            final String targetNode = resolveAddress(client);
            if (nodeClients.get(targetNode) == null) {
                nodeClients.put(targetNode, new HashSet<String>());
            }
            nodeClients.get(targetNode).add(client);
        }
        return nodeClients;
    }

    /**
     * Finds the node holding the client, then asks that node to force a disconnect. The result is
     * false when no node is found or the node is not connected; otherwise it follows the Boolean
     * reply of the ForcedDisconnectRequest. fireWill is passed through unchanged.
     */
    @Override
    public ListenableFuture<Boolean> disconnectClient(final String clientId, final boolean fireWill) {

        final SettableFuture<Boolean> result = SettableFuture.create();
        // A null client id fails inside findConnectedNode, so it arrives here as onFailure rather than
        // as a thrown exception.
        final ListenableFuture<String> disconnectFuture = findConnectedNode(clientId, clusterExecutor);
        FutureHelper.addCallback(disconnectFuture, new FutureCallback<String>() {
            @Override
            public void onSuccess(@Nullable final String targetNode) {
                if (targetNode == null) {
                    result.set(false);
                    log.trace("Forced disconnect for client {} ignored, no connected node.", clientId);
                    return;
                }
                log.debug("Request forced client disconnect for client {} at node {}.", clientId, targetNode);
                // A node that has left cannot answer, so its claim on the client is released (not
                // awaited) and false is reported.
                if (!requestSender.isNodeConnected(targetNode)) {
                    result.set(false);
                    log.trace("Forced disconnect for client {} ignored, responsible node not connected", clientId);
                    releaseClient(clientId, targetNode);
                    return;
                }
                final ForcedDisconnectRequest request = new ForcedDisconnectRequest(clientId, fireWill);
                final ListenableFuture<Boolean> future = requestSender.sendRequest(request, targetNode, Boolean.class)
                        .transform(new ClassResponseMapper<>(Boolean.class));
                result.setFuture(future);
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * When this node is responsible, the old record is read on the client's writer, a connection
     * held by another node is taken over, and startSessionAsync then stores the new record. When
     * another node is responsible, a ClientConnectRequest is sent there and its ClientMessage
     * reply is returned.
     */
    @Override
    public ListenableFuture<ClientMessage> connectClient(@NotNull final String clientId, final boolean isCleanStart,
            @NotNull final String connectedNodeId, final int sessionExpiry) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(connectedNodeId, "Connected nod id must not be null");
            final String responsibleNode = getNodeForClient(clientId);

            if (responsibleNode.equals(requestSender.getLocalNodeId())) {
                // Taken once before any async step, so the takeover and non-takeover paths store
                // the record with the same timestamp.
                final long currentTimestamp = System.currentTimeMillis();
                // The new record is always marked connected and names connectedNodeId as its node.
                final ClientRecord newRecord = new ClientRecord(true, isCleanStart, connectedNodeId, sessionExpiry);
                final ListenableFuture<ClientRecord> getFuture =
                        requestDispatcher.submit(clientId, new SingleWriterService.WeightedTask<ClientRecord>() {
                            @Override
                            public ClientRecord compute(final int bucketIndex, final ImmutableList<Integer> buckets,
                                                        final int bucketCount) {
                                return sessionStore.getClientInBucket(clientId, bucketIndex);
                            }
                        });
                final SettableFuture<ClientMessage> result = SettableFuture.create();
                FutureHelper.addCallback(getFuture, new FutureCallback<ClientRecord>() {
                    @Override
                    public void onSuccess(@Nullable final ClientRecord oldRecord) {
                        // the session is still held by another node, which has to give it up first
                        if (oldRecord != null && oldRecord.isConnected() &&
                                !oldRecord.getNodeId().equals(connectedNodeId)) {
                            final ListenableFuture<Void> takeoverFuture = takeOverAsync(clientId, oldRecord.getNodeId());
                            FutureHelper.addCallback(takeoverFuture, new FutureCallback<Void>() {
                                @Override
                                public void onSuccess(final Void aVoid) {
                                    result.setFuture(startSessionAsync(clientId, newRecord, currentTimestamp));
                                }

                                // A failed takeover is only logged, and the session still starts.
                                // For example, if the old node fails the takeover request, the new
                                // connection is stored anyway.
                                @Override
                                public void onFailure(final Throwable t) {
                                    result.setFuture(startSessionAsync(clientId, newRecord, currentTimestamp));
                                    ErrorLogger.logError("Exception on client takeover ", t);
                                }
                            });
                        } else {
                            result.setFuture(startSessionAsync(clientId, newRecord, currentTimestamp));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        result.setException(t);
                    }
                });
                return result;
            }

            // another node is responsible
            log.trace("Send client CONNECT to {}", responsibleNode);
            final ClientConnectRequest request =
                    new ClientConnectRequest(isCleanStart, clientId, connectedNodeId, sessionExpiry);
            return requestSender.sendRequest(request, responsibleNode, ClientMessage.class)
                    .transform(new ClassResponseMapper<>(ClientMessage.class));
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    /**
     * Inside one writer task, reads the expiry policy (created for the local node if absent), the
     * last-seen time and the old record, then overwrites the record with bundle. Because the read
     * and the overwrite happen in that same task, the snapshot holds the state from just before
     * the overwrite. The callback then cleans up if needed, replicates, and answers with pending
     * messages.
     */
    @VisibleForTesting
    ListenableFuture<ClientMessage> startSessionAsync(final String clientId, final ClientRecord bundle, final long timestamp) {
        final SettableFuture<ClientMessage> result = SettableFuture.create();
        final ListenableFuture<SessionSnapshot> future = requestDispatcher.submit(clientId,
                new SingleWriterService.WeightedTask<SessionSnapshot>() {
                    @Override
                    public SessionSnapshot compute(final int bucketIndex, final ImmutableList<Integer> buckets,
                                                   final int bucketCount) {
                        final ExpiryPolicy expiryPolicy = sessionMappings
                                .getOrCreateExpiryPolicyForNode(clientId, requestSender.getLocalNodeId());
                        final Long lastSeen = sessionStore.getLastSeen(clientId, bucketIndex);
                        final ClientRecord oldBundle = sessionStore.getClientInBucket(clientId, bucketIndex);
                        sessionStore.putClient(clientId, bundle, timestamp, bucketIndex);
                        return new SessionSnapshot(expiryPolicy, lastSeen, oldBundle);
                    }
                });
        FutureHelper.addCallback(future, new FutureCallback<SessionSnapshot>() {
            @Override
            public void onSuccess(final SessionSnapshot snapshot) {

                final ExpiryPolicy expiryPolicy = snapshot.getPolicy();
                final Long lastSeen = snapshot.getLastSeen();
                final ClientRecord oldBundle = snapshot.getRecord();

                // The session expiry is in seconds and lastSeen is in milliseconds, hence the
                // factor of 1000. A value of -1 turns the check off. For example, with an expiry
                // of 60 and lastSeen 90 000 ms ago, 90 000 > 60 000, so the session counts as
                // expired. All other conditions must also hold: a persistent, disconnected session.
                final boolean isSessionExpired = lastSeen != null && oldBundle != null && oldBundle.getSessionExpiry() != -1 &&
                        !oldBundle.isCleanStart() && !oldBundle.isConnected() &&
                        System.currentTimeMillis() - lastSeen > oldBundle.getSessionExpiry() * 1000;

                // The session is cleaned when the new record is not connected or the old
                // persistent session has expired. With the always-connected record built in
                // connectClient, cleanup runs only on expiry.
                ListenableFuture<Void> prerequisite;
                if (bundle.isConnected() && !isSessionExpired) {
                    prerequisite = Futures.immediateFuture(null);
                } else {
                    // An expired session is also handed to sessionCleaner before the store-level
                    // cleanup below starts.
                    if (isSessionExpired) {
                        sessionCleaner.cleanup(clientId);
                    }
                    prerequisite = cleanupSessionAsync(clientId);
                }

                // addClient is called while the arguments are evaluated, so replication starts
                // right away, alongside cleanup rather than after it; chain only joins the two
                // futures.
                final ListenableFuture<Void> clientFuture =
                        FutureHelper.chain(prerequisite, addClient(clientId, bundle, timestamp, expiryPolicy));
                FutureHelper.addCallback(clientFuture, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(final Void aVoid) {
                        // The returned ClientMessage carries the outgoing messages still stored
                        // for the client, read once the record is stored and replicated.
                        result.setFuture(getPendingMessagesAsync(clientId));
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        result.setException(t);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Wraps the stored outgoing messages for the client in a ClientMessage. A failed read is
     * logged and passed on as the result's failure.
     */
    final ListenableFuture<ClientMessage> getPendingMessagesAsync(final String clientId) {
        final SettableFuture<ClientMessage> result = SettableFuture.create();
        final ListenableFuture<ImmutableList<MessageWithID>> computeFuture =
                outgoingMessages.getMessages(clientId);
        FutureHelper.addCallback(computeFuture, new FutureCallback<ImmutableList<MessageWithID>>() {
            @Override
            public void onSuccess(final ImmutableList<MessageWithID> messages) {
                result.set(new ClientMessage(messages));
            }

            @Override
            public void onFailure(final Throwable t) {
                ErrorLogger.logError("Exception on outgoing message flow get", t);
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Clears the session on this node only when nodeRegistry names it responsible. The client
     * registry is cleared synchronously, then the connection, subscriptions, queue and attribute
     * state are cleared in parallel and joined with allOf. On any other node nothing is cleared
     * and no request is sent, and the result completes at once.
     */
    public ListenableFuture<Void> cleanupSessionAsync(final String clientId) {

        if (nodeRegistry.getResponsibleNode(clientId).equals(requestSender.getLocalNodeId())) {
            clientRegistry.clearClient(clientId);
            final ImmutableList.Builder<ListenableFuture<Void>> futuresBuilder = ImmutableList.builder();

            futuresBuilder.add(connectionChecker.clearConnection(clientId));
            futuresBuilder.add(clientSubscriptions.clearSubscriptions(clientId));
            futuresBuilder.add(queuedMessageStore.clearQueue(clientId));
            futuresBuilder.add(removeClientStateAsync(clientId));
            return FutureHelper.allOf(futuresBuilder.build());
        }


        return Futures.immediateFuture(null);
    }

    /**
     * Removes stored attributes for the client, but only when no node older than 3.3.0 is
     * reported. This result never fails: a failed version check is logged and completes it
     * normally.
     */
    @NotNull
    private SettableFuture<Void> removeClientStateAsync(final String clientId) {
        final SettableFuture<Void> result = SettableFuture.create();
        final ListenableFuture<Boolean> future =
                versionChecker.hasNodeOlderThanAsync("3.3.0");
        FutureHelper.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean olderNodePresent) {
                // A null or true answer from the version check means there is nothing to
                // clean here.
                if (olderNodePresent == null || olderNodePresent) {
                    result.set(null);
                    return;
                }
                final AttributeQuery query =
                        new AttributeQuery(new ClientIdRequest(false, clientId), null);
                // The query removal and the attribute removal are both started before being
                // chained, so they run in parallel and the result waits for both.
                final ListenableFuture cleanupFuture = cleanupService.remove(query);

                // remove data in attribute store
                final ListenableFuture<Void> deleteFuture = attributeStore.removeAttributes(clientId);
                final ListenableFuture<Void> combinedFuture =
                        FutureHelper.chain(FutureHelper.asVoid(cleanupFuture), deleteFuture);
                result.setFuture(combinedFuture);
            }

            @Override
            public void onFailure(final Throwable t) {
                log.debug("Failed to get cluster state information. Attributes for client {} may not be cleaned.", clientId);
                result.set(null);
            }
        });
        return result;
    }

    /**
     * Asks nodeId to give up the client's connection with a ClientTakeoverRequest. If that node
     * has left, its claim is released (not awaited) and the result succeeds at once.
     */
    public ListenableFuture<Void> takeOverAsync(final String clientId, final String nodeId) {
        log.debug("Request client takeover for client {} at node {}.", clientId, nodeId);

        if (!requestSender.isNodeConnected(nodeId)) {
            releaseClient(clientId, nodeId);
            return Futures.immediateFuture(null);
        }
        final ClientTakeoverRequest request = new ClientTakeoverRequest(clientId);
        return requestSender.sendRequest(request, nodeId, Void.class).transform(new ClassResponseMapper<>(Void.class));
    }

    /**
     * Releases the claim that the node address holds on the client. When this node is responsible,
     * a writer task swaps the stored record; otherwise a ClientDisconnectRequest goes to the
     * responsible node. Exceptions, including those from node lookup, become a failed future.
     */
    @Override
    public ListenableFuture<Void> releaseClient(@NotNull final String clientId, @NotNull final String address) {
        try {
            final String responsibleNode = getNodeForClient(clientId);
            if (responsibleNode.equals(requestSender.getLocalNodeId())) {
                final long currentTimestamp = System.currentTimeMillis();
                final SettableFuture<Void> result = SettableFuture.create();
                // The future from submit is not kept. The result is completed only from inside the
                // task, either directly or by following the remove and add futures.
                requestDispatcher
                        .submit(clientId, new SingleWriterService.WeightedTask<Void>() {
                            @Override
                            public Void compute(final int bucketIndex, final ImmutableList<Integer> buckets,
                                                final int bucketCount) {
                                final ClientRecord record =
                                        sessionStore.swapClient(clientId, address, currentTimestamp, bucketIndex);
                                // Only a record that names address as its node is acted on: its
                                // connection is removed, with session cleanup for clean sessions,
                                // and the record is replicated again through addClient. Any other
                                // outcome completes the result with nothing done.
                                if (record != null && record.getNodeId().equals(address)) {
                                    final ExpiryPolicy expiryPolicy =
                                            sessionMappings.getOrCreateExpiryPolicyForNode(clientId, requestSender.getLocalNodeId());
                                    final ListenableFuture<Void> removeFuture =
                                            removeSessionAsync(clientId, record);

                                    final ListenableFuture<Void> addFuture =
                                            addClient(clientId, record, currentTimestamp, expiryPolicy);
                                    result.setFuture(FutureHelper.chain(removeFuture, addFuture));
                                } else {
                                    result.set(null);
                                }
                                return null;
                            }
                        });
                return result;
            }
            log.trace("Send client {} disconnect request to {}", clientId, responsibleNode);
            final ClientDisconnectRequest request = new ClientDisconnectRequest(clientId, address);
            return requestSender.sendRequest(request, responsibleNode, Void.class)
                    .transform(new ClassResponseMapper<>(Void.class));
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    private ListenableFuture<Void> removeSessionAsync(final String clientId, final ClientRecord record) {
        final ListenableFuture<Void> future = connectionChecker.removeConnection(clientId, record.getNodeId());
        // cleanupSessionAsync is started right here, alongside removeConnection. A persistent
        // session only loses its connection entry. A clean one also has its session state cleared
        // on the responsible node.
        return !record.isCleanStart() ? future : FutureHelper.chain(future, cleanupSessionAsync(clientId));
    }

    /**
     * Removes every session this store lists for nodeId, typically after that node leaves. Each
     * writer gathers getClientsInBucket(nodeId, bucket) over its buckets, then removeSessionAsync
     * runs per entry and the results are joined with allOf. ImmutableMap.Builder.build throws if
     * two of a writer's buckets yield the same client id.
     */
    @Override
    public ListenableFuture<Void> cleanupAsync(final String nodeId) {
        final SettableFuture<Void> result = SettableFuture.create();
        final ListenableFuture<List<ImmutableMap<String, ClientRecord>>> cleanupFuture =
                Futures.allAsList(requestDispatcher
                        .submitAll(new SingleWriterService.WeightedTask<ImmutableMap<String, ClientRecord>>() {
                            @Override
                            public ImmutableMap<String, ClientRecord> compute(final int threadId, final ImmutableList<Integer> buckets,
                                                                              final int bucketCount) {
                                final ImmutableMap.Builder<String, ClientRecord> entriesBuilder = ImmutableMap.builder();
                                for (final Integer bucketId : buckets) {
                                    entriesBuilder.putAll(sessionStore.getClientsInBucket(nodeId, bucketId));
                                }
                                return entriesBuilder.build();
                            }
                        }));

        FutureHelper.addCallback(cleanupFuture, new FutureCallback<List<ImmutableMap<String, ClientRecord>>>() {
            @Override
            public void onSuccess(@javax.annotation.Nullable final List<ImmutableMap<String, ClientRecord>> maps) {
                if (maps == null) {
                    result.set(null);
                    return;
                }
                final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
                for (final ImmutableMap<String, ClientRecord> map : maps) {
                    for (final Map.Entry<String, ClientRecord> entry : map.entrySet()) {
                        futures.add(removeSessionAsync(entry.getKey(), entry.getValue()));
                    }
                }
                result.setFuture(FutureHelper.allOf(futures.build()));
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Replicates a record to the nodes chosen by getNodesForClient for the current node count.
     * Each node gets its own future, and allOf joins them, so one failing node fails the whole
     * result.
     */
    @Override
    public ListenableFuture<Void> addClient(final String clientId, final ClientRecord clientRecord,
            final long timestamp, final ExpiryPolicy expiryPolicy) {
        try {
            final ImmutableList.Builder<ListenableFuture<Void>> futuresBuilder = ImmutableList.builder();

            final Set<String> nodes = requestSender.getNodesForClient(clientId, getNodeCount());
            for (final String nodeId : nodes) {
                final SettableFuture<Void> nodeFuture = SettableFuture.create();
                futuresBuilder.add(nodeFuture);
                final ListenableFuture<Integer> future = versionChecker.compareToMinimumVersion(nodeId);
                FutureHelper.addCallback(future, new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess(final Integer comparison) {
                        // The request format depends on the node's version relative to the
                        // minimum. A negative comparison, meaning an older node, gets an
                        // AddClientRequest carrying the record converted by ClientRecords.toSlot
                        // plus the session expiry, while others get a Subscription with the record
                        // itself.
                        if (comparison < 0) {
                            final AddClientRequest addClientRequest =
                                    new AddClientRequest(timestamp, expiryPolicy, clientId, ClientRecords.toSlot(clientRecord),
                                            clientRecord.getSessionExpiry());
                            final RequestFuture requestFuture =
                                    requestSender.sendRequest(addClientRequest, nodeId, Void.class);
                            nodeFuture.setFuture(requestFuture.transform(new ClassResponseMapper<>(Void.class)));
                        } else {
                            final Subscription subscription = new Subscription(timestamp, expiryPolicy, clientId, clientRecord);
                            final RequestFuture requestFuture =
                                    requestSender.sendRequest(subscription, nodeId, Void.class);
                            nodeFuture.setFuture(requestFuture.transform(new ClassResponseMapper<>(Void.class)));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        nodeFuture.setException(t);
                    }
                });
            }

            return FutureHelper.allOf(futuresBuilder.build());
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Each writer scans its buckets with filter and builds one Subscription per stored entry from
     * its timestamp, expiry policy, id and record. The per-writer lists are merged into a HashSet,
     * so entries equal under Subscription.equals appear once, and the merge runs on
     * callbackExecutor.
     */
    @Override
    public ListenableFuture<ImmutableSet<Subscription>> getSubscriptions(final Client filter) {
        final List<ListenableFuture<List<Subscription>>> computeFutures =
                requestDispatcher.submitAll(new SingleWriterService.WeightedTask<List<Subscription>>() {
                    @Override
                    public List<Subscription> compute(final int threadId, final ImmutableList<Integer> buckets, final int bucketCount) {
                        final List<Subscription> entries = new ArrayList<>();
                        for (final Integer bucketId : buckets) {
                            final Map<String, ClientEntry<ClientRecord>> map =
                                    sessionStore.getSessionsInBucket(filter, bucketId);
                            for (final Map.Entry<String, ClientEntry<ClientRecord>> entry : map.entrySet()) {
                                final ClientEntry<ClientRecord> clientEntry = entry.getValue();
                                final ExpiryPolicy expiryPolicy = sessionMappings.getOrCreateExpiryPolicy(entry.getKey());
                                // A policy with no node ids gets the local node added and written
                                // back, so this read can change sessionMappings.
                                if (expiryPolicy.getNodeIds().isEmpty()) {
                                    expiryPolicy.addNodeId(requestSender.getLocalNodeId());
                                    sessionMappings.putExpiryPolicy(entry.getKey(), expiryPolicy);
                                }
                                entries.add(new Subscription(clientEntry.getTimestamp(), expiryPolicy, entry.getKey(),
                                        clientEntry.getRecord()));
                            }
                        }
                        return entries;
                    }
                });

        final SettableFuture<ImmutableSet<Subscription>> result = SettableFuture.create();
        Futures.addCallback(Futures.allAsList(computeFutures), new FutureCallback<List<List<Subscription>>>() {

            @Override
            public void onSuccess(@Nullable final List<List<Subscription>> lists) {
                if (lists == null) {
                    result.set(ImmutableSet.<Subscription>of());
                    return;
                }
                final Set<Subscription> entries = new HashSet<>();
                for (final List<Subscription> list : lists) {
                    entries.addAll(list);
                }
                result.set(ImmutableSet.copyOf(entries));
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        }, callbackExecutor);
        return result;
    }

    /**
     * Each writer collects the ids that getClientIdsInBucket reports for its buckets, given
     * nodeRegistry and the local node id. The per-writer sets are unioned into one set.
     */
    @Override
    public ListenableFuture<Set<String>> getAllClientIds() {
        final List<ListenableFuture<Set<String>>> computeFutures =
                requestDispatcher.submitAll(new SingleWriterService.WeightedTask<Set<String>>() {
                    @Override
                    public Set<String> compute(final int threadId, final ImmutableList<Integer> buckets, final int bucketCount) {
                        final Set<String> allClientIds = new HashSet<>();
                        for (final Integer bucketId : buckets) {
                            allClientIds.addAll(sessionStore
                                    .getClientIdsInBucket(nodeRegistry, requestSender.getLocalNodeId(), bucketId));
                        }
                        return allClientIds;
                    }
                });

        final SettableFuture<Set<String>> result = SettableFuture.create();
        FutureHelper.addCallback(Futures.allAsList(computeFutures), new FutureCallback<List<Set<String>>>() {

            @Override
            public void onSuccess(@Nullable final List<Set<String>> lists) {
                if (lists == null) {
                    result.set(Collections.<String>emptySet());
                    return;
                }
                final Set<String> clientIds = new HashSet<>();
                for (final Set<String> list : lists) {
                    clientIds.addAll(list);
                }
                result.set(clientIds);
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        return result;

    }

    /**
     * Scans the CLIENT_SESSION slot on every writer and returns the ids whose entry holds a
     * non-null record. For example, entries {a: record, b: no record} give {a}.
     */
    @Override
    public ListenableFuture<Set<String>> getStoredClientIds() {
        final List<ListenableFuture<Map<String, ClientEntry<ClientRecord>>>> computeFutures =
                requestDispatcher
                        .submitAll(new SingleWriterService.WeightedTask<Map<String, ClientEntry<ClientRecord>>>() {
                            @Override
                            public Map<String, ClientEntry<ClientRecord>> compute(final int threadId,
                                                                                  final ImmutableList<Integer> buckets,
                                                                                  final int bucketCount) {
                                final Map<String, ClientEntry<ClientRecord>> result = new HashMap<>();
                                for (final Integer bucketId : buckets) {
                                    result.putAll(sessionStore.getSessionsInBucket(SessionSlots.CLIENT_SESSION, bucketId));
                                }
                                return result;
                            }
                        });

        final SettableFuture<Set<String>> result = SettableFuture.create();
        FutureHelper.addCallback(Futures.allAsList(computeFutures), new FutureCallback<List<Map<String, ClientEntry<ClientRecord>>>>() {

            @Override
            public void onSuccess(@Nullable final List<Map<String, ClientEntry<ClientRecord>>> maps) {
                if (maps == null) {
                    result.set(Collections.<String>emptySet());
                    return;
                }
                final Set<String> clients = new HashSet<>();

                for (final Map<String, ClientEntry<ClientRecord>> map : maps) {
                    for (final String clientId : map.keySet()) {
                        if (map.get(clientId).getRecord() != null) {
                            clients.add(clientId);
                        }
                    }
                }
                result.set(clients);
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Unions this node's stored ids with the sets that the other nodes return for an
     * AllClientsRequest broadcast. Both parts write into one concurrent set, and the result is
     * completed only after the local part (done) and the broadcast have both finished.
     */
    @Override
    public ListenableFuture<Set<String>> getClusterClientIds() {
        final ListenableFuture<Set<String>> future = getStoredClientIds();
        final SettableFuture<Set<String>> result = SettableFuture.create();
        final Set<String> clients = Sets.newConcurrentHashSet();
        // done marks that the local ids have been added. If the local read fails, result fails at
        // once and done is never completed.
        final SettableFuture<Void> done = SettableFuture.create();
        FutureHelper.addCallback(future, new FutureCallback<Set<String>>() {
            @Override
            public void onSuccess(final Set<String> s) {
                clients.addAll(s);
                done.set(null);
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        final AllClientsRequest request = new AllClientsRequest();
        final ListenableFuture clusterFuture =
                requestSender.broadcastRequest(request, Set.class, new ClassResponseMapper<>(Set.class), true, new StringSetMerger(clients));
        final ListenableFuture<Void> mergedFuture = FutureHelper.chain(done, clusterFuture);
        FutureHelper.addCallback(mergedFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                result.set(clients);
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * The responsible node comes from nodeRegistry. A null id or a lookup error gives a failed
     * future, and a missing record gives a null value.
     */
    @Override
    public ListenableFuture<ClientRecord> getClient(@NotNull final String clientId) {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            final String targetNode = nodeRegistry.getResponsibleNode(clientId);
            // The local node reads the record on its writer; any other node is asked by
            // GetClientRequest.
            if (targetNode.equals(requestSender.getLocalNodeId())) {
                return requestDispatcher
                        .submit(clientId, new SingleWriterService.WeightedTask<ClientRecord>() {
                            @Override
                            public ClientRecord compute(final int bucketIndex, final ImmutableList<Integer> buckets,
                                                        final int bucketCount) {
                                return sessionStore.loadClient(clientId);
                            }
                        });
            }
            final GetClientRequest request = new GetClientRequest(clientId);
            return requestSender.sendRequest(request, targetNode, ClientRecord.class)
                    .transform(new ClassResponseMapper<>(ClientRecord.class));
        } catch (final Throwable e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Direct read of this node's store outside the writer slot; a null id throws.
     */
    @Override
    public ClientRecord getLocalClient(@NotNull final String clientId) {
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        return sessionStore.loadClient(clientId);
    }

    /**
     * Each writer removes the expiry policy of every client id matching filter in its buckets, and
     * allOf joins the per-writer futures.
     */
    @Override
    public ListenableFuture<Void> removeExpiryPolicies(final Client filter) {
        return FutureHelper.allOf(ImmutableList.copyOf(requestDispatcher.submitAll(new SingleWriterService.WeightedTask<Void>() {
            @Override
            public Void compute(final int threadId, final ImmutableList<Integer> buckets, final int bucketCount) {
                for (final Integer bucketId : buckets) {
                    final Set<String> clientIds = sessionStore.getClientIdsForFilter(filter, bucketId);
                    for (final String clientId : clientIds) {
                        sessionMappings.removeExpiryPolicy(clientId);
                    }
                }
                return null;
            }
        })));
    }

    /**
     * Queues one BucketClientsRequest task for every bucket and node, then one
     * BucketSessionsRequest task for each pair again. That gives 2 × bucketCount × node count
     * futures; for example, 4 buckets and 3 nodes give 24.
     */
    @Override
    public List<ListenableFuture<Set<ClientConnection>>> collectNodeClientsAsync() {
        final List<ListenableFuture<Set<ClientConnection>>> futures = new ArrayList<>();

        for (int bucket = 0; bucket < bucketCount; bucket++) {
            final int b = bucket;
            // getAllNodes is read again for each bucket, so the node set used can differ between
            // buckets if membership changes during the loops.
            for (final String nodeId : nodeRegistry.getAllNodes()) {
                futures.add(sessionExecutor.submit(new Callable<Set<ClientConnection>>() {
                    @Override
                    public Set<ClientConnection> call() throws InterruptedException, ExecutionException {
                        // get() blocks a sessionExecutor thread until the node answers. With pool
                        // size P, at most P requests wait at once and the rest stay queued.
                        return sendBucketRequest(new BucketClientsRequest(b), nodeId).get()
                                .getConnections();
                    }
                }));
            }
        }
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            final int b = bucket;
            for (final String nodeId : nodeRegistry.getAllNodes()) {
                futures.add(sessionExecutor.submit(new Callable<Set<ClientConnection>>() {
                    @Override
                    public Set<ClientConnection> call() throws InterruptedException, ExecutionException {
                        return sendBucketRequest(new BucketSessionsRequest(b), nodeId)
                                .get().getConnections();

                    }
                }));
            }
        }

        return futures;
    }

    /**
     * Nodes older than 3.3.0 are not asked and count as having no connections. For example, a node
     * reporting 3.2.0 yields an empty SubscriptionHolder without any request. A failed version
     * lookup is logged and fails the result.
     */
    private ListenableFuture<SubscriptionHolder> sendBucketRequest(final BucketRequest request,
            final String nodeId) {
        final SettableFuture<SubscriptionHolder> result = SettableFuture.create();
        final ListenableFuture<String> versionFuture = versionChecker.getVersionAsync(nodeId);
        FutureHelper.addCallback(versionFuture, new FutureCallback<String>() {
            @Override
            public void onSuccess(final String version) {
                if (versionChecker.compareVersions(version, "3.3.0") < 0) {
                    result.set(new SubscriptionHolder(Sets.<ClientConnection>newHashSet()));
                } else {
                    final RequestFuture<SubscriptionHolder> requestFuture =
                            requestSender.sendRequest(request, nodeId, SubscriptionHolder.class);
                    result.setFuture(requestFuture.getResponse());
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                ErrorLogger.logError("Exception in version request.", t);
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Returns the connections the store lists for the bucket, read directly rather than through
     * the writer.
     */
    @Override
    public Set<ClientConnection> getClientConnections(final int bucket) {
        return sessionStore.getConnectionsInBucket(bucket);
    }

    /**
     * Builds connections from live local channels instead of the store. For every registered
     * client id whose BucketHasher index equals bucket and whose channel is active, a connection
     * is added naming this node, connected, clean unless the channel is persistent, with its
     * username. For example, with 16 buckets a client hashing to 5 appears only when bucket is 5.
     */
    @Override
    public Set<ClientConnection> getChannelConnections(final int bucket) {
        final ImmutableSet.Builder<ClientConnection> connections = ImmutableSet.builder();
        for (final String clientId : channelRegistry.getAllClientIds()) {
            if (BucketHasher.bucketIndex(clientId, bucketCount) == bucket) {
                final Channel channel = channelRegistry.getChannel(clientId);
                if (channel != null && channel.isActive()) {
                    final Boolean persistent = channel.attr(ChannelAttributes.PERSISTENT_SESSION).get();
                    // A missing PERSISTENT_SESSION attribute counts as false.
                    final boolean persistentSession = persistent != null ? persistent : false;
                    final String userName = channel.attr(ChannelAttributes.USERNAME).get();
                    // The value from ChannelUtils.getClientId is passed as the connection's last
                    // field, or null when absent.
                    final Optional<String> remoteAddr = ChannelUtils.getClientId(channel);
                    connections.add(
                            new ClientConnection(clientId, true, requestSender.getLocalNodeId(), !persistentSession, userName,
                                    remoteAddr.orNull()));
                }
            }
        }
        return connections.build();
    }

    /**
     * Runs FetchQueuedMessagesTask on the writer for the given bucket, passing the timestamp, the
     * targets and the same collaborators used elsewhere, plus bucketCount and the local node id.
     */
    @Override
    public ListenableFuture<Void> fetchQueuedMessages(final long timestamp, final List<String> targets, final int bucket) {
        return requestDispatcher
                .submitToBucket(bucket, new FetchQueuedMessagesTask(timestamp, targets, sessionStore, this, sessionMappings,
                        bucketCount, nodeRegistry, requestSender.getLocalNodeId(), sessionCleaner));
    }

    /**
     * Delegates to the superclass cleanup over this store and writer slot.
     */
    @Override
    public ListenableFuture<Void> runCleanupAsync() {
        return cleanupSessions(sessionStore, requestDispatcher);
    }

    @Override
    protected String getStoreName() {
        return "client session";
    }

    /**
     * The count of node ids the request sender knows; addClient passes it to getNodesForClient
     * when choosing replica nodes.
     */
    @Override
    protected int getNodeCount() {
        return requestSender.getNodeIds().size();
    }
}
