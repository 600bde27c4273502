/*
 * Drives client sessions on a two-node cluster through the test broker's connect and disconnect
 * commands, then checks what each node's stores hold. The tests cover takeover, clean and
 * persistent disconnects, look-ups of the node a client is on, the UI client list, and merging
 * records by expiry policy. They also cover expiry and cleanup, and failures caused by a node that
 * never answers or a store that cannot be read. clientOf picks client ids by the node A's registry
 * makes responsible for them, so a test can separate a client's home node from the node it
 * connects to.
 */
package cluster.session;

import app.persistence.ClientConnection;

import attributes.ClientRecord;

import channels.ChannelRegistry;

import cluster.ClusterNodeRegistry;
import cluster.ClusterNodes;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Key;
import com.hivemq.spi.message.MessageWithID;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import expiry.ExpiryPolicy;

import host.TestBroker;

import io.netty.channel.Channel;

import messages.InflightMessageStore;
import messages.PublishMessage;

import nodes.NodeRegistry;

import org.jgroups.Address;
import org.jgroups.View;
import org.jgroups.util.UUID;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import persistence.store.BucketHasher;

import qualifiers.ClusterNodeQualifier;

import requests.Subscription;

import sessions.SessionExpiryStore;

import subscriptions.SubscriptionStore;

import transport.JGroupsRequestSender;

import widgets.ClientListModel;

import writer.SessionSlots;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import static cluster.ClusterNodes.get;
import static cluster.ClusterNodes.persistence;
import static cluster.ClusterNodes.policy;
import static cluster.ClusterNodes.store;
import static host.TestBroker.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Two nodes A and B with the cluster on; clients connect and disconnect through the broker
 * stand-in's commands.
 */
public class ClusterSessionTest {

    /**
     * Every node started through this rule is stopped after each test.
     */
    @Rule
    public final ClusterNodes cluster = new ClusterNodes();

    private TestBroker a;
    private TestBroker b;

    @Before
    public void startNodes() throws Exception {
        // Both nodes get a cleanup schedule of 3600; tests that need a cleanup call
        // runCleanupAsync themselves.
        a = cluster.start("A", "cleanup_job.schedule", "3600");
        b = cluster.start("B", "cleanup_job.schedule", "3600");
        // Both nodes must see each other before a test connects any client.
        cluster.awaitView();
    }

    @Test
    public void connect_stores_the_session_on_its_nodes_and_a_takeover_hands_over_pending_messages() throws Exception {
        final String id = clientOf("A", 0);
        // The session is persistent with an expiry of 60, and its record must show up on both
        // nodes.
        assertEquals("connected " + id + " with 0 pending messages", a.run("connect " + id + " clean=false expiry=60"));
        for (final TestBroker node : ImmutableList.of(a, b)) {
            final ClientRecord record = store(node).loadClient(id);
            assertTrue(record.isConnected() && record.isPersistent());
            assertEquals("A", record.getNodeId());
            assertEquals(60, record.getSessionExpiry());
        }
        // A pending publish with id 7 sits on A, so the takeover on B below reports 1 pending
        // message.
        a.injector.getInstance(InflightMessageStore.class).get(id).put(7, new PublishMessage(7, QoS.AT_LEAST_ONCE, 0));
        // The channel is kept so the test can check it closes once B takes the client over.
        final Channel onA = channels(a).getChannel(id);

        // Connecting the same id on B takes the session from A and brings the pending message
        // along.
        assertEquals("connected " + id + " with 1 pending messages", b.run("connect " + id + " clean=false"));
        assertFalse("A let the client go", onA.isOpen());
        assertNull(channels(a).getChannel(id));
        for (final TestBroker node : ImmutableList.of(a, b)) {
            assertEquals("B", store(node).loadClient(id).getNodeId());
            assertTrue(store(node).loadClient(id).isConnected());
        }
    }

    @Test
    public void disconnect_ends_a_clean_session_keeps_a_persistent_one_and_a_forced_disconnect_reaches_the_clients_node() throws Exception {
        // All three ids have A as their home node but connect on B, so each disconnect has to
        // reach across nodes.
        final String clean = clientOf("A", 0);
        final String persistent = clientOf("A", 1);
        final String forced = clientOf("A", 2);
        b.run("connect " + clean);
        b.run("connect " + persistent + " clean=false expiry=100");
        // Subscription and expiry are set on A, the home node, to check that ending the clean
        // session clears them there.
        a.injector.getInstance(SubscriptionStore.class).addSubscription(clean, new Topic("t", QoS.AT_MOST_ONCE));
        a.injector.getInstance(SessionExpiryStore.class).set(clean, 3);

        assertEquals("disconnected " + clean, b.run("disconnect " + clean));
        // A drops the record, subscriptions and expiry at once, while B keeps a disconnected copy
        // until its next cleanup.
        assertNull("the clean session ended on its node", store(a).loadClient(clean));
        assertTrue(a.injector.getInstance(SubscriptionStore.class).getSubscriptions(clean).getTopics().isEmpty());
        assertEquals(0, a.injector.getInstance(SessionExpiryStore.class).get(clean));
        assertFalse(store(b).loadClient(clean).isConnected());
        get(persistence(b).runCleanupAsync());
        assertNull("the copy ends with the next cleanup", store(b).loadClient(clean));

        assertEquals("disconnected " + persistent, b.run("disconnect " + persistent));
        for (final TestBroker node : ImmutableList.of(a, b)) {
            assertFalse(store(node).loadClient(persistent).isConnected());
            assertEquals(100, store(node).loadClient(persistent).getSessionExpiry());
            // A persistent session still counts as active after disconnect, but not as connected.
            assertTrue(get(persistence(node).isSessionActiveAsync(persistent)));
            assertFalse(get(persistence(node).isConnectedAsync(persistent)));
        }

        b.run("connect " + forced + " clean=false");
        // The disconnect is issued on A for a client connected on B, with lwt=false, and B's
        // channel is gone afterwards.
        assertEquals("disconnected " + forced, a.run("disconnect " + forced + " lwt=false"));
        assertNull(channels(b).getChannel(forced));
        assertFalse(store(a).loadClient(forced).isConnected());
        // A second disconnect finds the client no longer connected.
        assertEquals("not connected: " + forced, a.run("disconnect " + forced));
    }

    @Test
    public void look_ups_find_the_node_a_client_is_connected_to() throws Exception {
        final String id = clientOf("A", 0);
        // offline has B as its home node and never connects.
        final String offline = clientOf("B", 0);
        b.run("connect " + id + " clean=false");
        for (final TestBroker node : ImmutableList.of(a, b)) {
            final ClusterSessionPersistence sessions = persistence(node);
            assertTrue(get(sessions.isSessionActiveAsync(id)));
            assertTrue(get(sessions.isConnectedAsync(id)));
            assertEquals("B", get(sessions.getClient(id)).getNodeId());
            assertEquals("B", sessions.getLocalClient(id).getNodeId());
            assertEquals("B", sessions.resolveAddress(id));
            // A direct executor runs the look-up in the calling thread.
            assertEquals("B", get(sessions.findConnectedNode(id, MoreExecutors.newDirectExecutorService())));
            assertEquals("B", node.injector.getInstance(Key.get(NodeRegistry.class, ClusterNodeQualifier.class)).getConnectedNode(id));
            assertFalse(get(sessions.isSessionActiveAsync(offline)));
            assertNull(get(sessions.getClient(offline)));
            // Both ids land under B: id because it is connected there, and offline because B is
            // the node clientOf picked for it.
            assertEquals(ImmutableMap.of("B", ImmutableSet.of(id, offline)), sessions.getNodeClients(ImmutableSet.of(id, offline)));
        }
        // getGroupMembers lists every node, with an empty set for A, which holds none of the ids.
        assertEquals(ImmutableMap.of("A", ImmutableSet.of(), "B", ImmutableSet.of(id)),
                get(persistence(a).getGroupMembers(ImmutableSet.of(id), MoreExecutors.newDirectExecutorService())));
    }

    @Test
    public void the_client_list_of_a_node_shows_the_clients_of_both_nodes() throws Exception {
        a.run("connect on-a user=anna");
        b.run("connect on-b user=bob clean=false");
        // gone connects with a persistent session and then disconnects, so it stays listed without
        // a connection.
        b.run("connect gone clean=false");
        b.run("disconnect gone");
        assertEquals(ImmutableSet.of("on-a", "on-b", "gone"), get(persistence(a).getClusterClientIds()));

        final ClientListModel model = a.injector.getInstance(ClientListModel.class);
        final VerticalLayout container = new VerticalLayout(new Label("top"));
        // The model's container is placed in the test UI before the model builds its table.
        TestBroker.ui().setContent(container);
        model.setView(container);
        model.setContainer(container);
        // The snapshot has to succeed before build and updateTable fill the table.
        assertTrue(model.createSnapshot(false).get());
        model.build();
        model.updateTable();
        assertEquals(3, model.getItemCount());
        assertEquals("bob", model.getTable().getItem("on-b").getItemProperty("Username").getValue());
        assertEquals("127.0.0.1", model.getTable().getItem("on-a").getItemProperty("IP Address").getValue());
        // The disconnected client has no IP address.
        assertNull(model.getTable().getItem("gone").getItemProperty("IP Address").getValue());
    }

    @Test
    public void sessions_merge_by_version_and_end_when_their_node_leaves_or_they_expire() throws Exception {
        final ClusterSessionPersistence sessions = persistence(a);
        final ExpiryPolicy fromB = policy("B");
        get(sessions.mergeClient("m", new ClientRecord(true, false, "B", -1), 1, fromB));
        get(sessions.mergeClient("m", new ClientRecord(false, false, "B", -1), 2, new ExpiryPolicy()));
        // The version-2 record carries an empty policy, so A keeps the connected version-1 record
        // from B despite the higher number.
        assertTrue("an older version is ignored", store(a).loadClient("m").isConnected());
        get(sessions.mergeClient("m", new ClientRecord(false, false, "C", -1), 3, policy("C")));
        // Policies naming only B and only C are concurrent; between them, the connected record
        // stays.
        assertEquals("of two concurrent versions the connected record stays", "B", store(a).loadClient("m").getNodeId());
        final Subscription merged = get(sessions.getSubscriptions(id -> id.equals("m"))).iterator().next();
        // The stored policy merges B and C and adds A, the node the merges ran on.
        assertEquals(ImmutableSet.of("A", "B", "C"), merged.getExpiryPolicy().getNodeIds());
        final ExpiryPolicy newer = new ExpiryPolicy();
        newer.merge(merged.getExpiryPolicy());
        // A policy covering the merged one plus a further C change is newer than the stored one,
        // so version 4 replaces it.
        newer.addNodeId("C");
        get(sessions.mergeClient("m", new ClientRecord(false, false, "C", -1), 4, newer));
        assertEquals("a newer version replaces", "C", store(a).loadClient("m").getNodeId());
        get(sessions.replaceClient("m", new ClientRecord(true, true, "D", 5), 5, new ExpiryPolicy()));
        assertEquals("D", store(a).loadClient("m").getNodeId());
        get(sessions.removeExpiryPolicies(SessionSlots.CLIENT_SESSION));
        // Removing the policies for the slot leaves only A, the local node, in them.
        assertEquals(ImmutableSet.of("A"), get(sessions.getSubscriptions(SessionSlots.CLIENT_SESSION)).iterator().next().getExpiryPolicy().getNodeIds());

        final String expiring = clientOf("A", 0);
        a.run("connect " + expiring + " clean=false expiry=1");
        a.run("disconnect " + expiring);
        a.injector.getInstance(SubscriptionStore.class).addSubscription(expiring, new Topic("t", QoS.AT_MOST_ONCE));
        a.injector.getInstance(InflightMessageStore.class).get(expiring).put(1, new PublishMessage(1, QoS.AT_LEAST_ONCE, 0));
        // 1100 ms is longer than the 1-second expiry, so the session has expired by the next
        // connect.
        Thread.sleep(1100);
        assertEquals("an expired session starts empty", "connected " + expiring + " with 0 pending messages", a.run("connect " + expiring + " clean=false expiry=1"));
        assertTrue(a.injector.getInstance(SubscriptionStore.class).getSubscriptions(expiring).getTopics().isEmpty());
        a.run("disconnect " + expiring);
        final String queued = clientOf("A", 1);
        a.run("connect " + queued + " clean=false expiry=1");
        a.run("disconnect " + queued);
        Thread.sleep(1100);
        get(sessions.fetchQueuedMessages(System.currentTimeMillis(), ImmutableList.of(queued), BucketHasher.bucketIndex(queued, 64)));
        assertNull(store(a).loadClient(queued));
        get(sessions.runCleanupAsync());
        assertNull(store(a).loadClient(expiring));

        final String clean = clientOf("A", 2);
        final String persistent = clientOf("A", 3);
        b.run("connect " + clean);
        b.run("connect " + persistent + " clean=false");
        // Stopping B's channel makes B leave; A then drops the clean session B held and marks the
        // persistent one disconnected.
        ClusterNodes.stop(b);
        awaitTrue(() -> store(a).loadClient(clean) == null && !store(a).loadClient(persistent).isConnected());
    }

    @Test
    public void a_node_that_does_not_answer_fails_the_client_list_and_lets_the_session_cleanup_finish() throws Exception {
        final String id = clientOf("A", 0);
        a.injector.getInstance(SubscriptionStore.class).addSubscription(id, new Topic("t", QoS.AT_MOST_ONCE));
        // A member Z joins A's view and never answers, as a node whose connection is lost. Listed
        // first, its bucket requests are the first the client list asks.
        final ClusterNodeRegistry registry = a.injector.getInstance(ClusterNodeRegistry.class);
        // A random UUID registered under the name Z stands for a member that never answers.
        final UUID z = UUID.randomUUID();
        UUID.add(z, "Z");
        a.injector.getInstance(JGroupsRequestSender.class).viewAccepted(new View(registry.toAddress("A"), 100,
                Arrays.<Address>asList(z, registry.toAddress("A"), registry.toAddress("B"))));
        // The cleanup finishes even though Z never answers, while collecting clients from every
        // node fails with Z's timeout.
        final ListenableFuture<Void> cleanup = persistence(a).cleanupSessionAsync(id);
        final ListenableFuture<List<Set<ClientConnection>>> clients = Futures.allAsList(persistence(a).collectNodeClientsAsync());
        get(cleanup);
        assertTrue(a.injector.getInstance(SubscriptionStore.class).getSubscriptions(id).getTopics().isEmpty());
        try {
            get(clients);
            fail();
        } catch (final ExecutionException e) {
            assertEquals("Context request to cluster node Z timed out", Throwables.getRootCause(e).getMessage());
        }
    }

    @Test
    public void a_connect_fails_when_the_pending_messages_cannot_be_read() throws Exception {
        // A node of its own, whose host fails to read the client's unacknowledged publishes.
        final int port;
        // A free port for a cluster of one node that is its own initial host.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final TestBroker node = new TestBroker(ImmutableMap.of("cluster.enabled", "true", "node.id", "S", "cluster.tcp.bind_port", String.valueOf(port),
                "cluster.tcp.initial_hosts", "127.0.0.1[" + port + "]", "cluster.tcp.gms.join_timeout", "500"),
                binder -> binder.bind(InflightMessageStore.class).toInstance(new InflightMessageStore() {
                    @Override
                    public ListenableFuture<ImmutableList<MessageWithID>> getMessages(final String clientId) {
                        return Futures.immediateFailedFuture(new IllegalStateException("store closed"));
                    }
                }));
        try {
            get(persistence(node).connectClientToLocalNode("c1", false, 60));
            fail();
        } catch (final ExecutionException e) {
            assertEquals("store closed", e.getCause().getMessage());
        } finally {
            // This node was not started through the rule, so the test stops it itself.
            ClusterNodes.stop(node);
        }
    }

    /** The index-th client id that node A gives to the node. */
    private String clientOf(final String nodeId, final int index) {
        final NodeRegistry registry = a.injector.getInstance(Key.get(NodeRegistry.class, ClusterNodeQualifier.class));
        int found = 0;
        // Ids client-0, client-1 and on are scanned in order; found++ == index compares before
        // counting, so if client-2 and client-5 belong to the node, index 1 returns client-5. The
        // scan ends only once enough ids match.
        for (int i = 0; ; i++) {
            if (registry.getResponsibleNode("client-" + i).equals(nodeId) && found++ == index) {
                return "client-" + i;
            }
        }
    }

    private static ChannelRegistry channels(final TestBroker node) {
        return node.injector.getInstance(ChannelRegistry.class);
    }
}
