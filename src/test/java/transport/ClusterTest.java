/*
 * Starts broker nodes in one JVM through the ClusterNodes rule, each with its own broker.version,
 * and checks what they learn about each other. The first test tracks versions, last-seen times,
 * and which node is responsible for a client id while one node stops. The second sends single,
 * handler-typed and broadcast requests to the other node, plus requests to an unknown node and
 * ones with no handler. The third checks version ordering, the older and newer gates, and that a
 * node without an answer fails its lookups at once.
 */
package transport;

import attributes.ClientRecord;

import cluster.ClusterNodeRegistry;
import cluster.ClusterNodes;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Injector;
import com.google.inject.Key;

import context.ClientContextRequest;

import handlers.ContextResponseHandler;

import host.TestBroker;

import nodes.NodeRegistry;

import org.junit.Rule;
import org.junit.Test;

import qualifiers.ClusterNodeQualifier;

import requests.AllClientsRequest;
import requests.GetClientRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import static cluster.ClusterNodes.get;
import static host.TestBroker.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Two broker nodes on 127.0.0.1 in one JVM, each with its own injector built as the project's
 * start builds it, and the cluster started as the start does when the cluster is switched on.
 */
public class ClusterTest {

    @Rule
    public final ClusterNodes cluster = new ClusterNodes();

    @Test
    public void two_nodes_form_a_cluster_and_track_each_other() throws Exception {
        final Injector a = startNode("A", "3.4.0");
        final Injector b = startNode("B", "3.4.1");
        final ClusterNodeRegistry registryA = a.getInstance(ClusterNodeRegistry.class);
        final ClusterNodeRegistry registryB = b.getInstance(ClusterNodeRegistry.class);
        // Versions are exchanged asynchronously, so this waits until each node knows the other's.
        awaitTrue(() -> "3.4.1".equals(registryA.getNodeVersions().get("B")) && "3.4.0".equals(registryB.getNodeVersions().get("A")));
        assertEquals(ImmutableSet.of("A", "B"), a.getInstance(ClusterRequestSender.class).getNodeIds());
        assertNull(registryA.getLastSeen("B"));

        final NodeRegistry nodesA = a.getInstance(Key.get(NodeRegistry.class, ClusterNodeQualifier.class));
        final NodeRegistry nodesB = b.getInstance(Key.get(NodeRegistry.class, ClusterNodeQualifier.class));
        final List<String> responsible = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            assertEquals(nodesA.getResponsibleNode("client-" + i), nodesB.getResponsibleNode("client-" + i));
            responsible.add(nodesA.getResponsibleNode("client-" + i));
        }
        assertTrue(responsible.contains("A") && responsible.contains("B"));

        // Stopping B's JGroups sender takes B out of A's view. A then records when B was last
        // seen, drops B from its node ids, and becomes responsible for every client, e.g.
        // client-1.
        b.getInstance(JGroupsRequestSender.class).stop();
        awaitTrue(() -> registryA.getLastSeen("B") != null);
        assertEquals(ImmutableSet.of("A"), nodesA.getNodeIds());
        assertEquals("A", nodesA.getResponsibleNode("client-1"));
    }

    @Test
    public void requests_are_answered_by_the_handler_on_the_other_node() throws Exception {
        final Injector a = startNode("A", "3.4.0");
        // B is kept as a TestBroker so its shell can create the client.
        final TestBroker b = cluster.start("B", "broker.version", "3.4.0");
        cluster.awaitView();
        b.run("connect c1 clean=false");
        final ClusterRequestSender sender = a.getInstance(ClusterRequestSender.class);

        // B's handler answers with its own record of c1: connected, persistent because of
        // clean=false, and on node B.
        final ClientRecord record = get(sender.send(new GetClientRequest("c1"), "B", ClientRecord.class).getResponse());
        assertTrue(record.isConnected() && record.isPersistent());
        assertEquals("B", record.getNodeId());
        // The response passes through ContextResponseHandler, and B answers with its version under
        // "hivemq.version".
        final ImmutableMap<String, String> context = get(sender.request(new ClientContextRequest<>(ImmutableMap.of("A", "3.4.0"), ImmutableMap.<String, String>of()),
                "B", ImmutableMap.class).onResponse(new ContextResponseHandler<ImmutableMap<String, String>>()));
        assertEquals(ImmutableMap.of("hivemq.version", "3.4.0"), context);

        // Collects the broadcast answers keyed by node id.
        final Map<String, Object> answers = new ConcurrentHashMap<>();
        get(sender.broadcastRequest(new AllClientsRequest(), Set.class, answer -> (Set) answer, true, answers::put));
        assertEquals(ImmutableSet.of("A", "B"), answers.keySet());
        assertEquals(ImmutableSet.of("c1"), answers.get("B"));
        answers.clear();
        get(sender.broadcastRequest(new AllClientsRequest(), Set.class, answer -> (Set) answer, false, answers::put));
        assertEquals(ImmutableSet.of("B"), answers.keySet());

        // An unknown node id fails with UnknownNodeException, and a String request, which no
        // handler takes, fails with IllegalStateException.
        assertFailure(UnknownNodeException.class, sender.send(new GetClientRequest("c1"), "C", ClientRecord.class).getResponse());
        assertFailure(IllegalStateException.class, sender.send("no handler for strings", "B", Object.class).getResponse());
    }

    @Test
    public void version_checks_gate_on_the_nodes_versions() throws Exception {
        final Injector a = startNode("A", "3.4.0");
        final Injector b = startNode("B", "3.2.0-RC1");
        final ClusterNodeRegistry registry = a.getInstance(ClusterNodeRegistry.class);
        awaitTrue(() -> registry.getNodeVersions().containsKey("B"));

        // B's 3.2.0-RC1 counts as older than 3.3.0 and 3.3.0-RC1 but not as older than 3.2.0,
        // while A's 3.4.0 is newer than 3.3.0.
        assertTrue(registry.hasNodeOlderThan("3.3.0"));
        assertTrue(registry.hasNodeOlderThan("3.3.0-RC1"));
        assertFalse(registry.hasNodeOlderThan("3.2.0"));
        assertTrue(registry.hasNodeNewerThan("3.3.0"));
        // B compares below the minimum version and A above it.
        assertEquals(-1, (int) get(registry.compareToMinimumVersion("B")));
        assertEquals(1, (int) get(registry.compareToMinimumVersion("A")));
        assertTrue(get(registry.hasNodeOlderThanAsync("3.3.0")));
        // Parts compare as numbers, so 3.10 beats 3.9 even though the string "3.10" sorts lower. A
        // missing part ranks lower (3.2 before 3.2.1), and a leading "v" is ignored.
        assertEquals(1, registry.compareVersions("3.10", "3.9"));
        assertEquals(-1, registry.compareVersions("3.2", "3.2.1"));
        assertEquals(0, registry.compareVersions("3.3.0", "v3.3.0"));

        // A node without an answer fails the lookup instead of leaving it pending.
        registry.markNodeSeen("C");
        assertFailure(UnknownNodeException.class, registry.compareToMinimumVersion("C"));
        assertFailure(UnknownNodeException.class, registry.getVersionAsync("C"));
        // C is marked as left before B stops and the gates are checked again.
        registry.markNodeLeft("C");

        b.getInstance(JGroupsRequestSender.class).stop();
        awaitTrue(() -> registry.getLastSeen("B") != null);
        // With B gone, only 3.4.0 remains, so neither the synchronous nor the asynchronous check
        // finds a node older than 3.3.0.
        assertFalse(registry.hasNodeOlderThan("3.3.0"));
        assertFalse(get(registry.hasNodeOlderThanAsync("3.3.0")));
    }

    private Injector startNode(final String nodeId, final String version) throws Exception {
        return cluster.start(nodeId, "broker.version", version).injector;
    }

    /**
     * Any subclass of the expected type passes, and the cause's text serves as the assertion
     * message.
     */
    private static void assertFailure(final Class<? extends Throwable> expected, final ListenableFuture<?> future) throws Exception {
        try {
            get(future);
            fail("expected " + expected.getSimpleName());
        } catch (final ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), expected.isInstance(e.getCause()));
        }
    }
}
