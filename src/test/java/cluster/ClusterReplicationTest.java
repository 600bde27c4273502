/*
 * Runs cluster nodes in one JVM and checks replication between them. Each sync request of a
 * ClusterMessenger carries one kind of state from node A to a target node. A joining node only
 * counts as running once the others have replicated to it. A healed partition merges sessions and
 * tells merge listeners. A vector clock cleanup drops nodes unseen for too long, and a request
 * callback completes or fails its future. Nodes come from the ClusterNodes rule, which stops them
 * after each test.
 */
package cluster;

import attributes.ClientRecord;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Key;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;

import executors.ClusterExecutor;

import host.TestBroker;

import messages.MessageStore;
import messages.StoredMessage;

import org.jgroups.Address;
import org.jgroups.MergeView;
import org.jgroups.View;
import org.junit.Rule;
import org.junit.Test;

import requests.Subscription;

import sessions.SessionExpiryStore;

import storage.GroupMembershipListener;

import subscriptions.SubscriptionStore;

import transport.ClusterRequestSender;
import transport.JGroupsRequestSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import writer.SessionSlots;

import static cluster.ClusterNodes.get;
import static cluster.ClusterNodes.persistence;
import static cluster.ClusterNodes.policy;
import static cluster.ClusterNodes.store;
import static host.TestBroker.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ClusterReplicationTest {

    @Rule
    public final ClusterNodes cluster = new ClusterNodes();

    @Test
    public void each_sync_has_its_data_applied_on_the_node_and_an_old_node_gets_the_legacy_requests() throws Exception {
        // A's drop interval of 300 is what later carries c2's expiry to the other nodes without an
        // explicit sync.
        final TestBroker a = cluster.start("A", "cluster.sync.drop.interval", "300");
        final TestBroker b = cluster.start("B");
        // C reports an older broker version, so A has to send it the legacy form of requests.
        final TestBroker old = cluster.start("C", "broker.version", "3.2.0");
        cluster.awaitView();
        awaitRunning(a, b, old);
        final ClusterMessenger messenger = a.injector.getInstance(ClusterMessenger.class);

        // Each block below changes one store on A only, syncs that slot to B and then checks B's
        // copy.
        a.injector.getInstance(SubscriptionStore.class).addSubscription("c1", new Topic("t/1", QoS.AT_LEAST_ONCE));
        get(messenger.syncSnapshot("B", SessionSlots.CLIENT_SESSION));
        assertEquals(ImmutableSet.of(new Topic("t/1", QoS.AT_LEAST_ONCE)), b.injector.getInstance(SubscriptionStore.class).getSubscriptions("c1").getTopics());

        a.injector.getInstance(GroupMembershipListener.class).putEntry("group", "c1", 10, 3);
        get(messenger.syncJoin("B", SessionSlots.CLIENT_SESSION));
        assertEquals(ImmutableSet.of("c1"), b.injector.getInstance(GroupMembershipListener.class).findGroupMembers("group", 3));

        a.injector.getInstance(MessageStore.class).put("c1", new StoredMessage("will", QoS.AT_MOST_ONCE, false, new byte[]{1}));
        get(messenger.syncLeave("B", SessionSlots.CLIENT_SESSION));
        assertEquals("will", b.injector.getInstance(MessageStore.class).get("c1").getTopic());

        get(persistence(a).mergeClient("c1", new ClientRecord(false, false, "A", 30), 7, policy("A")));
        // mergeClient changed A's store alone; B has nothing until the sync below.
        assertNull(store(b).loadClient("c1"));
        get(messenger.syncMerge("B", SessionSlots.CLIENT_SESSION));
        assertEquals(30, store(b).loadClient("c1").getSessionExpiry());
        get(messenger.syncMerge("C", SessionSlots.CLIENT_SESSION));
        // C gets the same merge even though it only takes the legacy requests.
        assertEquals("the legacy form reaches the old node", 30, store(old).loadClient("c1").getSessionExpiry());

        a.injector.getInstance(SessionExpiryStore.class).set("c1", 4);
        get(messenger.syncDrop("B", SessionSlots.CLIENT_SESSION));
        assertEquals(4, b.injector.getInstance(SessionExpiryStore.class).get("c1"));
        // No sync is called for c2: the wait relies on A sending expiry changes on its own, and
        // they reach both B and the old node.
        a.injector.getInstance(SessionExpiryStore.class).set("c2", 5);
        awaitTrue(() -> b.injector.getInstance(SessionExpiryStore.class).get("c2") == 5
                && old.injector.getInstance(SessionExpiryStore.class).get("c2") == 5);

        get(messenger.syncPing("B", SessionSlots.CLIENT_SESSION));
        // The pending ping counter on A falls back to 0 once B's answer has come back.
        awaitTrue(() -> a.injector.getInstance(MetricRegistry.class).counter("broker.cluster.ping.pending").getCount() == 0);

        // Z is not a running node; its state, and its timestamp below, are only entries to
        // replicate.
        a.injector.getInstance(ClusterNodeTracker.class).setNodeState("Z", ClusterState.SHUTTING_DOWN);
        get(messenger.syncState("B", SessionSlots.CLIENT_SESSION));
        assertEquals(ClusterState.SHUTTING_DOWN, b.injector.getInstance(ClusterNodeTracker.class).getNodeState("Z"));

        a.injector.getInstance(ClusterNodeRegistry.class).setNodeTimestamp("Z", 1234L);
        get(messenger.syncHealth("B", SessionSlots.CLIENT_SESSION));
        assertEquals(Long.valueOf(1234L), b.injector.getInstance(ClusterNodeRegistry.class).getNodeTimestamps().get("Z"));

        get(messenger.syncView("B", SessionSlots.CLIENT_SESSION));
        // The view sync hands B the versions A knows, including the one C started with.
        assertEquals("3.2.0", b.injector.getInstance(ClusterNodeRegistry.class).getNodeVersions().get("C"));
    }

    @Test
    public void a_joining_node_is_running_once_every_running_node_has_replicated_to_it() throws Exception {
        final TestBroker a = cluster.start("A");
        awaitRunning(a);
        // The session, subscription and expiry exist on A before B starts, so B can only have them
        // through the join replication.
        a.run("connect early clean=false expiry=50 will.topic=gone");
        a.injector.getInstance(SubscriptionStore.class).addSubscription("early", new Topic("t", QoS.AT_MOST_ONCE));
        a.injector.getInstance(SessionExpiryStore.class).set("early", 2);

        final TestBroker b = cluster.start("B");
        final ClusterNodeTracker tracker = b.injector.getInstance(ClusterNodeTracker.class);
        // B's own state turns RUNNING only after A has replicated to it, so the checks below need
        // no further waiting.
        awaitTrue(() -> tracker.getNodeState("B") == ClusterState.RUNNING);
        assertEquals(50, store(b).loadClient("early").getSessionExpiry());
        assertFalse(b.injector.getInstance(SubscriptionStore.class).getSubscriptions("early").getTopics().isEmpty());
        assertEquals("gone", b.injector.getInstance(MessageStore.class).get("early").getTopic());
        assertEquals(2, b.injector.getInstance(SessionExpiryStore.class).get("early"));
        assertEquals(ClusterState.RUNNING, tracker.getNodeState("A"));
        // A learns of B's RUNNING state later, when B tells it, hence the wait.
        awaitTrue(() -> a.injector.getInstance(ClusterNodeTracker.class).getNodeState("B") == ClusterState.RUNNING);
    }

    @Test
    public void a_healed_partition_merges_and_the_listeners_are_told() throws Exception {
        final TestBroker a = cluster.start("P");
        final TestBroker b = cluster.start("Q");
        cluster.awaitView();
        awaitRunning(a, b);
        final List<String> told = Collections.synchronizedList(new ArrayList<>());
        a.injector.getInstance(ClusterMergeCoordinator.class).addMergeListener(new MergeListener() {
            @Override
            public void mergeStarted(final String nodeId) {
                told.add("started " + nodeId);
            }

            @Override
            public void mergeFinished(final String nodeId) {
                told.add("finished " + nodeId);
            }
        });
        // Node names of their own: the address of a name comes from JGroups' name cache.
        final ClusterNodeRegistry registry = a.injector.getInstance(ClusterNodeRegistry.class);
        final Address addressA = registry.toAddress("P");
        final Address addressB = registry.toAddress("Q");
        // Each node is handed a view holding only itself, as if the network had split; each then
        // marks the other DEAD.
        final View alone = new View(addressA, 100, Collections.singletonList(addressA));
        final View aloneB = new View(addressB, 100, Collections.singletonList(addressB));
        a.injector.getInstance(JGroupsRequestSender.class).viewAccepted(alone);
        b.injector.getInstance(JGroupsRequestSender.class).viewAccepted(aloneB);
        awaitTrue(() -> a.injector.getInstance(ClusterNodeTracker.class).getNodeState("Q") == ClusterState.DEAD
                && b.injector.getInstance(ClusterNodeTracker.class).getNodeState("P") == ClusterState.DEAD);
        a.run("connect left clean=false");
        b.run("connect right clean=false");
        // During the split, a client connected on A is not recorded on B.
        assertNull(store(b).loadClient("left"));

        // The merge view has a later id than the two split views and lists them as its subgroups;
        // addressA is its creator.
        final MergeView merged = new MergeView(addressA, 101, Arrays.asList(addressA, addressB), Arrays.asList(alone, aloneB));
        a.injector.getInstance(JGroupsRequestSender.class).viewAccepted(merged);
        b.injector.getInstance(JGroupsRequestSender.class).viewAccepted(merged);
        awaitTrue(() -> told.size() == 2);
        // Only A has the listener, and P, node A's id, is named in both calls, start first and
        // then finish.
        assertEquals(ImmutableList.of("started P", "finished P"), told);
        for (final TestBroker node : ImmutableList.of(a, b)) {
            final ClusterNodeTracker tracker = node.injector.getInstance(ClusterNodeTracker.class);
            awaitTrue(() -> tracker.getNodeState("P") == ClusterState.RUNNING && tracker.getNodeState("Q") == ClusterState.RUNNING);
            // After the merge, each node holds the clients connected on either side during the
            // split.
            assertNotNull(store(node).loadClient("left"));
            assertNotNull(store(node).loadClient("right"));
        }
    }

    @Test
    public void the_vector_clock_loses_the_nodes_offline_for_longer_than_the_maximum_age() throws Exception {
        // A single broker without the cluster switched on: only its registry, tracker and clock
        // are used.
        final TestBroker node = new TestBroker("node.id", "A");
        final ClusterNodeRegistry registry = node.injector.getInstance(ClusterNodeRegistry.class);
        final ClusterNodeTracker tracker = node.injector.getInstance(ClusterNodeTracker.class);
        for (final String id : ImmutableList.of("A", "B", "C", "D")) {
            tracker.setNodeState(id, ClusterState.RUNNING);
        }
        // B is seen now, C is marked as left, and D was last seen 10 000 ms ago; with a maximum
        // age of 5 000 ms only D is dropped, and C stays in the clock.
        registry.markNodeSeen("B");
        registry.markNodeLeft("C");
        registry.setNodeTimestamp("D", System.currentTimeMillis() - 10_000);
        // The task is run once, directly, instead of on a schedule.
        new VectorClockCleanupTask(tracker.getClock(), registry, 5_000).run();
        assertEquals(ImmutableSet.of("A", "B", "C"), tracker.getClock().getNodeIds());
    }

    @Test
    public void the_request_callback_completes_once_the_node_has_applied_the_sessions() throws Exception {
        final TestBroker a = cluster.start("A");
        final TestBroker b = cluster.start("B");
        cluster.awaitView();
        final ClusterRequestSender sender = a.injector.getInstance(ClusterRequestSender.class);
        final ClusterMessenger messenger = a.injector.getInstance(ClusterMessenger.class);
        final ListeningExecutorService executor = a.injector.getInstance(Key.get(ListeningExecutorService.class, ClusterExecutor.class));
        final ClusterNodeRegistry registry = a.injector.getInstance(ClusterNodeRegistry.class);
        // One session at version 5 for the client sent, with a record whose session expiry is 9;
        // the assertion on B reads that 9 back.
        final ImmutableSet<Subscription> sessions = ImmutableSet.of(new Subscription(5, policy("A"), "sent", new ClientRecord(false, false, "A", 9)));

        final SettableFuture<Void> applied = SettableFuture.create();
        // onSuccess sends the sessions to B and completes applied once B has applied them.
        new ClusterRequestCallback("B", SessionSlots.CLIENT_SESSION, applied, sender, messenger, executor, registry).onSuccess(sessions);
        get(applied);
        assertEquals(9, store(b).loadClient("sent").getSessionExpiry());

        final SettableFuture<Void> unknownNode = SettableFuture.create();
        // X is no node in the cluster, so sending fails and the future fails with it.
        new ClusterRequestCallback("X", SessionSlots.CLIENT_SESSION, unknownNode, sender, messenger, executor, registry).onSuccess(sessions);
        final SettableFuture<Void> notLoaded = SettableFuture.create();
        // onFailure, as when the sessions could not be loaded, fails the future with the error
        // passed in.
        new ClusterRequestCallback("B", SessionSlots.CLIENT_SESSION, notLoaded, sender, messenger, executor, registry)
                .onFailure(new IllegalStateException("store closed"));
        for (final SettableFuture<Void> failed : ImmutableList.of(unknownNode, notLoaded)) {
            try {
                get(failed);
                fail();
            } catch (final ExecutionException expected) {
                // Each failure surfaces as an ExecutionException that carries a cause.
                assertNotNull(expected.getCause());
            }
        }
    }

    /**
     * Waits until every node sees every node RUNNING: the state a joined node tells the others last
     * has then reached them, and comes no more after the test has changed it.
     */
    private static void awaitRunning(final TestBroker... nodes) throws InterruptedException {
        // Every pair is checked, each node against itself included, so n nodes make n × n waits.
        for (final TestBroker node : nodes) {
            final ClusterNodeTracker tracker = node.injector.getInstance(ClusterNodeTracker.class);
            for (final TestBroker other : nodes) {
                // Node ids are read from each node's own sender rather than taken from the start
                // calls.
                final String id = other.injector.getInstance(ClusterRequestSender.class).getLocalNodeId();
                awaitTrue(() -> tracker.getNodeState(id) == ClusterState.RUNNING);
            }
        }
    }
}
