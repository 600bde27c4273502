/*
 * Connects this node to the other cluster nodes, carries requests and answers between them, and
 * tells registered listeners of membership changes. start builds the protocol stack from
 * configuration and joins the cluster. JGroups then calls viewAccepted, which keeps the
 * id-to-address map that dispatch, getNodeIds and getNodesForClient read. An outgoing request gets
 * an id and a pending future. receive hands each incoming message to the cluster executor, where
 * process either runs the local handler and replies, or completes the pending future with the
 * matching id. Every send method goes through dispatch, which adds the timeout and an optional
 * executor for delivery.
 */
package transport;

import cluster.ClusterNodeRegistry;
import cluster.ClusterState;
import cluster.StateListener;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import config.ConfigReader;
import config.InstanceIdentity;

import context.ClientContextRequest;

import executors.ClusterExecutor;

import futures.FutureHelper;

import handlers.ContextRequestHandler;

import persistence.store.BucketHasher;

import rpc.RequestFuture;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The cluster transport: a JGroups channel over TCP with a static member list (TCPPING), whose
 * logical name is this node's id. A request travels as a Kryo-serialized packet {id, kind, body}
 * and is answered by the handler registered for its type on the target node; a request to this
 * node goes straight to the local handler. Membership changes are handed to the
 * {@link ClusterNodeRegistry}, which then fetches the version of a node that joined, and to the
 * state listeners.
 */
@Singleton
public class JGroupsRequestSender extends ReceiverAdapter implements ClusterRequestSender {

    private static final Logger log = LoggerFactory.getLogger(JGroupsRequestSender.class);

    private static final String CLUSTER_NAME = "webinterface-cluster";
    /**
     * These are packet kinds, stored as the second element of each packet. The body of an ERROR
     * packet is the failure's text.
     */
    private static final byte REQUEST = 0;
    private static final byte RESPONSE = 1;
    private static final byte ERROR = 2;

    private final ConfigReader configReader;
    private final String localNodeId;
    private final RequestHandlerRegistry handlers;
    private final ContextRequestHandler contextHandler;
    private final KryoSerialization serialization;
    private final ClusterNodeRegistry nodeRegistry;
    private final ListeningExecutorService executor;
    private final ScheduledExecutorService scheduler;
    /**
     * Holds the futures of outgoing requests that are still waiting, by request id. An entry is
     * removed as soon as its future completes in any way, including by timeout.
     */
    private final Map<Long, SettableFuture<Object>> pending = new ConcurrentHashMap<>();
    /**
     * Source of outgoing request ids, so the first id is 1. Only this node's pending map looks
     * these ids up.
     */
    private final AtomicLong requestIds = new AtomicLong();
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    /** The members of the current view by node id; empty while the channel is not connected. */
    private volatile ImmutableMap<String, Address> members = ImmutableMap.of();
    /**
     * Null before start and after stop. Readers copy it to a local variable first, so a concurrent
     * stop cannot null it between the check and the use.
     */
    private volatile JChannel channel;

    @Inject
    public JGroupsRequestSender(final ConfigReader configReader, final InstanceIdentity instanceIdentity,
                                final RequestHandlerRegistry handlers, final ContextRequestHandler contextHandler,
                                final KryoSerialization serialization, final ClusterNodeRegistry nodeRegistry,
                                @ClusterExecutor final ListeningExecutorService executor) {
        this.configReader = configReader;
        this.localNodeId = instanceIdentity.getNodeId();
        this.handlers = handlers;
        this.contextHandler = contextHandler;
        this.serialization = serialization;
        this.nodeRegistry = nodeRegistry;
        this.executor = executor;
        // Runs the request timeouts. Its pool size comes from configuration, and its daemon
        // threads do not keep the JVM alive.
        this.scheduler = Executors.newScheduledThreadPool(configReader.getInt("cluster.thread-pool.scheduled.size"),
                new ThreadFactoryBuilder().setNameFormat("cluster-timeout-%d").setDaemon(true).build());
    }

    /** Registers the context handler and joins the cluster. */
    public synchronized void start() {
        // The context handler is registered before connecting, so a ClientContextRequest that
        // arrives right after the join already finds it.
        handlers.register(ClientContextRequest.class, contextHandler);
        try {
            // The name and receiver are set before connect, because connecting delivers the first
            // view to viewAccepted, which reads the members' logical names.
            channel = new JChannel(protocolStack());
            channel.setName(localNodeId);
            channel.setReceiver(this);
            channel.connect(CLUSTER_NAME);
        } catch (final Exception e) {
            throw new IllegalStateException("Could not join the cluster", e);
        }
        log.info("Cluster node {} joined the cluster with the nodes {}", localNodeId, getNodeIds());
    }

    /**
     * Tells the listener, on the cluster executor and in order, of each node that joins the view
     * (JOINING, or MERGING when the view merges partitions) or leaves it (DEAD). In this node's
     * first view the nodes already there are RUNNING, and this node itself is JOINING; when this
     * node stops, it is DEAD.
     */
    public void addStateListener(final StateListener listener) {
        stateListeners.add(listener);
    }

    /** Leaves the cluster; the state listeners end what they run for this node. */
    public synchronized void stop() {
        if (channel != null) {
            channel.close();
            channel = null;
            // With the map empty, getNodeIds reports only this node, so later requests to other
            // nodes fail with UnknownNodeException.
            members = ImmutableMap.of();
        }
        // The DEAD notice for this node goes out even when it never joined.
        executor.execute(() -> stateListeners.forEach(listener -> listener.onStateChanged(ClusterState.DEAD, localNodeId)));
    }

    /** The TCP stack of JGroups' tcp.xml, with every value from the "cluster.tcp.*" settings. */
    private String protocolStack() {
        // Every setting is read through value, so one missing key makes start fail with
        // IllegalArgumentException. The bind address feeds both TCP and FD_SOCK.
        final String bindAddress = value("bind_address");
        return "TCP(bind_addr=" + bindAddress + ";bind_port=" + value("bind_port")
                + ";recv_buf_size=" + value("recv_buf_size") + ";send_buf_size=" + value("send_buf_size")
                + ";max_bundle_size=" + value("max_bundle_size") + ";max_bundle_timeout=" + value("max_bundle_timeout")
                + ";sock_conn_timeout=" + value("sock_conn_timeout")
                + ";timer.min_threads=" + value("timer_min_threads") + ";timer.max_threads=" + value("timer_max_threads")
                + ";timer.keep_alive_time=" + value("timer_keep_alive_time") + ";timer.queue_max_size=" + value("timer_queue_max_size")
                + pool("thread_pool") + pool("oob_thread_pool") + ")"
                + ":TCPPING(initial_hosts=" + value("initial_hosts") + ";port_range=0)"
                + ":MERGE3(min_interval=" + value("merge3.min_interval") + ";max_interval=" + value("merge3.max_interval") + ")"
                + ":FD_SOCK(bind_addr=" + bindAddress + ";start_port=" + value("fd_sock.start_port")
                + ";client_bind_port=" + value("fd_sock.client_bind_port") + ";port_range=" + value("fd_sock.port_range")
                + ";num_tries=" + value("fd_sock.num_tries") + ")"
                + ":FD(timeout=" + value("fd.timeout") + ";max_tries=" + value("fd.max_tries") + ")"
                + ":VERIFY_SUSPECT(timeout=" + value("verify_suspect.timeout") + ")"
                + ":pbcast.NAKACK2(use_mcast_xmit=" + value("nakack2.use_mcast_xmit")
                + ";discard_delivered_msgs=" + value("nakack2.discard_delivered_msgs") + ")"
                + ":UNICAST3"
                + ":pbcast.STABLE(stability_delay=" + value("stable.stability_delay")
                + ";desired_avg_gossip=" + value("stable.desired_avg_gossip") + ";max_bytes=" + value("stable.max_bytes") + ")"
                + ":pbcast.GMS(print_local_addr=" + value("gms.print_local_addr") + ";join_timeout=" + value("gms.join_timeout")
                + ";view_bundling=" + value("gms.view_bundling") + ")"
                + ":MFC(max_credits=" + value("mfc.max_credits") + ";min_threshold=" + value("mfc.min_threshold") + ")"
                + ":FRAG2(frag_size=" + value("frag2.frag_size") + ")";
    }

    /**
     * Adds the six settings of one JGroups thread pool. For example, for "thread_pool" it reads
     * cluster.tcp.thread_pool_min_threads into thread_pool.min_threads, and the other five
     * settings follow the same pattern.
     */
    private String pool(final String name) {
        return ";" + name + ".enabled=" + value(name + "_enabled") + ";" + name + ".min_threads=" + value(name + "_min_threads")
                + ";" + name + ".max_threads=" + value(name + "_max_threads") + ";" + name + ".keep_alive_time=" + value(name + "_keep_alive_time")
                + ";" + name + ".queue_enabled=" + value(name + "_queue_enabled") + ";" + name + ".queue_max_size=" + value(name + "_queue_max_size");
    }

    private String value(final String key) {
        final String value = configReader.getString("cluster.tcp." + key);
        if (value == null) {
            throw new IllegalArgumentException("No configuration value for cluster.tcp." + key);
        }
        return value;
    }

    @Override
    public void viewAccepted(final View view) {
        final ImmutableMap.Builder<String, Address> builder = ImmutableMap.builder();
        for (final Address address : view.getMembers()) {
            // Members are keyed by logical name, which start sets to the node id. A member without
            // a known name falls back to the text of its address.
            final String name = channel.getName(address);
            builder.put(name != null ? name : address.toString(), address);
        }
        // Comparing the old map with the new one shows who left and who joined. The old map is
        // empty on this node's first view.
        final ImmutableMap<String, Address> previous = members;
        final ImmutableMap<String, Address> current = builder.build();
        members = current;
        log.info("Cluster view of node {}: {}", localNodeId, current.keySet());
        final Map<String, ClusterState> changes = new LinkedHashMap<>();
        for (final String nodeId : previous.keySet()) {
            if (!current.containsKey(nodeId)) {
                // Nodes that left are recorded before nodes that joined, so in the notice order
                // deaths come before joins.
                nodeRegistry.markNodeLeft(nodeId);
                changes.put(nodeId, ClusterState.DEAD);
            }
        }
        for (final String nodeId : current.keySet()) {
            // This node is skipped here and added below, so it is never marked seen or asked for
            // its version.
            if (!previous.containsKey(nodeId) && !nodeId.equals(localNodeId)) {
                nodeRegistry.markNodeSeen(nodeId);
                // The version fetch runs on the executor, so this view callback does not wait on a
                // remote request.
                executor.execute(() -> nodeRegistry.getVersionAsync(nodeId));
                // Example: on the first view, nodes b and c that are already present become
                // RUNNING. In a later view, a new node d becomes MERGING if the view is a
                // MergeView, and JOINING otherwise.
                changes.put(nodeId, previous.isEmpty() ? ClusterState.RUNNING : view instanceof MergeView ? ClusterState.MERGING : ClusterState.JOINING);
            }
        }
        if (previous.isEmpty()) {
            changes.put(localNodeId, ClusterState.JOINING);
        }
        // A single task sends all the notices, so every listener sees one change before any
        // listener sees the next, in the map's insertion order.
        executor.execute(() -> {
            for (final Map.Entry<String, ClusterState> change : changes.entrySet()) {
                for (final StateListener listener : stateListeners) {
                    listener.onStateChanged(change.getValue(), change.getKey());
                }
            }
        });
    }

    @Override
    public void receive(final Message message) {
        final Address source = message.getSrc();
        final byte[] buffer = message.getBuffer();
        // Deserializing and handling run on the cluster executor rather than on the JGroups thread
        // that delivered the message. The source and buffer are captured before the hand-off.
        executor.execute(() -> process(source, buffer));
    }

    private void process(final Address source, final byte[] buffer) {
        // After stop, every message is dropped.
        final JChannel channel = this.channel;
        if (channel == null) {
            return;
        }
        final Object[] packet;
        try {
            // An unreadable message is logged and dropped without any answer, so the sender's
            // request can end only by its timeout.
            packet = (Object[]) serialization.deserialize(buffer);
        } catch (final RuntimeException e) {
            log.error("Could not read a cluster message from {}", source, e);
            return;
        }
        // A packet is {Long id, Byte kind, body}, as written by sendTo and reply.
        final long id = (Long) packet[0];
        final byte kind = (Byte) packet[1];
        if (kind == REQUEST) {
            // The sender's logical name is passed to the handler as its node id, and an unnamed
            // source gives the text "null". The handler's result goes back as RESPONSE, and a
            // failure goes back as ERROR with its text.
            Futures.addCallback(handle(packet[2], String.valueOf(channel.getName(source))), new FutureCallback<Object>() {
                @Override
                public void onSuccess(final Object answer) {
                    reply(source, id, RESPONSE, answer);
                }

                @Override
                public void onFailure(final Throwable t) {
                    reply(source, id, ERROR, String.valueOf(t));
                }
            }, MoreExecutors.directExecutor());
            return;
        }
        final SettableFuture<Object> answer = pending.get(id);
        // With no pending entry, the request has already timed out or completed, so a late answer
        // is ignored.
        if (answer == null) {
            return;
        }
        if (kind == RESPONSE) {
            answer.set(packet[2]);
        } else {
            // The caller's future fails with the remote failure's text only; the remote exception
            // object is not carried across.
            answer.setException(new IllegalStateException("Cluster node " + channel.getName(source) + " failed the request: " + packet[2]));
        }
    }

    private void reply(final Address target, final long id, final byte kind, final Object body) {
        try {
            final JChannel channel = this.channel;
            if (channel == null) {
                return;
            }
            channel.send(new Message(target, serialization.serialize(new Object[]{id, kind, body})));
        } catch (final Exception e) {
            log.error("Could not answer cluster request {}", id, e);
            // If a RESPONSE cannot be sent, for example because its body does not serialize, one
            // ERROR reply is tried instead. A failed ERROR reply is only logged, so this call
            // recurses at most once.
            if (kind == RESPONSE) {
                reply(target, id, ERROR, String.valueOf(e));
            }
        }
    }

    /** Runs the handler of the request's type on the cluster executor. */
    @SuppressWarnings("unchecked")
    private ListenableFuture<Object> handle(final Object request, final String senderNodeId) {
        final RequestHandler<Object, ?> handler = handlers.get(request.getClass());
        if (handler == null) {
            // An unknown request type fails at once. For a remote request, this failure becomes an
            // ERROR reply.
            return Futures.immediateFailedFuture(new IllegalStateException("No handler for " + request.getClass().getName()));
        }
        // submitAsync also turns an exception thrown by the handler itself into a failed future.
        return Futures.submitAsync(() -> (ListenableFuture<Object>) handler.handle(request, senderNodeId), executor);
    }

    /**
     * Sends the request and fails the answer after the timeout, with an UnknownNodeException
     * at once when the node is not in the cluster. With an executor, the answer is delivered on it.
     */
    @SuppressWarnings("unchecked")
    private <T> RequestFuture<T> dispatch(final Object request, final String nodeId, final long timeoutMillis, final Executor callbackExecutor) {
        // A null node id gives no address, so it ends in UnknownNodeException.
        final Address address = nodeId != null ? members.get(nodeId) : null;
        ListenableFuture<Object> answer;
        // This node is checked before the member map, so local requests are handled even while
        // members is empty.
        if (localNodeId.equals(nodeId)) {
            answer = handle(request, localNodeId);
        } else if (address == null) {
            answer = Futures.immediateFailedFuture(new UnknownNodeException(nodeId));
        } else {
            answer = sendTo(address, request);
        }
        // The timeout covers local handling as well. When it fires, Guava cancels the inner
        // future; for a remote request, that cancellation removes the pending entry.
        answer = Futures.withTimeout(answer, timeoutMillis, TimeUnit.MILLISECONDS, scheduler);
        if (callbackExecutor != null) {
            // The identity transform only moves the answer's completion onto the given executor.
            answer = Futures.transform(answer, Functions.identity(), callbackExecutor);
        }
        return new RequestFuture<>(nodeId, (ListenableFuture<T>) answer);
    }

    private ListenableFuture<Object> sendTo(final Address address, final Object request) {
        // The future is put into pending before the send, so an answer that arrives at once still
        // finds it.
        final long id = requestIds.incrementAndGet();
        final SettableFuture<Object> answer = SettableFuture.create();
        pending.put(id, answer);
        answer.addListener(() -> pending.remove(id), MoreExecutors.directExecutor());
        try {
            channel.send(new Message(address, serialization.serialize(new Object[]{id, REQUEST, request})));
        } catch (final Exception e) {
            // A send failure fails the answer, which also removes its pending entry.
            answer.setException(e);
        }
        return answer;
    }

    @Override
    public String getLocalNodeId() {
        return localNodeId;
    }

    @Override
    public Set<String> getNodeIds() {
        final ImmutableMap<String, Address> current = members;
        // Before the first view and after stop, only this node is known.
        return current.isEmpty() ? ImmutableSet.of(localNodeId) : current.keySet();
    }

    @Override
    public boolean isNodeConnected(final String nodeId) {
        return getNodeIds().contains(nodeId);
    }

    /**
     * The node ids sorted in a ring: the responsible node is the one at the client id's bucket
     * index, the others follow it in the ring.
     */
    @Override
    public Set<String> getNodesForClient(final String clientId, final int count) {
        // Sorting gives the same ring on every node that holds the same view, so those nodes agree
        // on the responsible node.
        final List<String> ring = new ArrayList<>(getNodeIds());
        Collections.sort(ring);
        final int start = BucketHasher.bucketIndex(clientId, ring.size());
        final Set<String> nodes = new LinkedHashSet<>();
        // Example: nodes a, b and c with a start index of 2 and a count of 2 give {c, a}. A count
        // above the number of nodes is capped, and a count of zero or less gives an empty set.
        for (int i = 0; i < Math.min(count, ring.size()); i++) {
            nodes.add(ring.get((start + i) % ring.size()));
        }
        return nodes;
    }

    @Override
    public long defaultTimeout() {
        // The timeout is read from configuration on each call.
        return configReader.getLong("cluster.request.default_timeout");
    }

    @Override
    public <T> RequestFuture<T> send(final Object request, final String nodeId, final Class<T> responseType) {
        // Every send variant calls dispatch and differs from the others only in its timeout and
        // delivery executor.
        return dispatch(request, nodeId, defaultTimeout(), null);
    }

    @Override
    public <T> RequestFuture<T> send(final Object request, final String nodeId, final Class<T> responseType, final ListeningExecutorService executor) {
        return dispatch(request, nodeId, defaultTimeout(), executor);
    }

    @Override
    public <T> RequestFuture<T> sendRequest(final Object request, final String nodeId, final Class<T> responseType) {
        return dispatch(request, nodeId, defaultTimeout(), null);
    }

    @Override
    public <T> RequestFuture<T> sendWithTimeout(final Object request, final String nodeId, final Class<T> responseType,
                                                final long timeoutMillis, final ScheduledExecutorService executor) {
        return dispatch(request, nodeId, timeoutMillis, executor);
    }

    @Override
    public <T> RequestFuture<T> sendRequestWithTimeout(final Object request, final String nodeId, final Class<T> responseType,
                                                       final long timeoutMillis, final ExecutorService executor) {
        return dispatch(request, nodeId, timeoutMillis, executor);
    }

    @Override
    public <T> RequestFuture<T> request(final ClientContextRequest<?> request, final String nodeId, final Class<T> responseType) {
        return dispatch(request, nodeId, defaultTimeout(), null);
    }

    @Override
    public <T> ListenableFuture<Void> broadcastRequest(final Object request, final Class<T> responseType, final Function<Object, T> mapper,
                                                       final boolean includeLocal, final NodeResponseCallback<T> callback) {
        final ImmutableList.Builder<ListenableFuture<Void>> answers = ImmutableList.builder();
        // The node list is taken once, when the call is made.
        for (final String nodeId : getNodeIds()) {
            if (includeLocal || !nodeId.equals(localNodeId)) {
                // A node's callback runs on whichever thread completes that node's answer. A node
                // whose request fails or times out gets no callback, and its failed future still
                // goes into the list passed to allOf.
                answers.add(Futures.transform(dispatch(request, nodeId, defaultTimeout(), null).getResponse(), answer -> {
                    callback.onResponse(nodeId, mapper.apply(answer));
                    return null;
                }, MoreExecutors.directExecutor()));
            }
        }
        return FutureHelper.allOf(answers.build());
    }
}
