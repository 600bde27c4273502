/*
 * Checks that client data persisted in a two-node cluster can be read from either node. Node A
 * looks up a client that A's registry places on node B, while B connects and subscribes it. A's
 * ClientPersistence must then return B's session and connection details, and after a disconnect it
 * must show the session kept but inactive. A second test checks that the injector binds the
 * cluster-backed persistence only for a node started through the cluster rule.
 */
package app.persistence;

import cluster.ClusterNodes;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Key;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;

import host.TestBroker;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import nodes.NodeRegistry;

import org.junit.Rule;
import org.junit.Test;

import qualifiers.ClusterNodeQualifier;


import transport.ClusterRequestSender;

import static host.TestBroker.awaitTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClusterPersistenceTest {

    /**
     * As a JUnit rule it is applied around each test, and tests start named nodes through it.
     */
    @Rule
    public final ClusterNodes cluster = new ClusterNodes();

    @Test
    public void nodeAShowsAClientConnectedToNodeB() throws Exception {
        final TestBroker a = cluster.start("A");
        // Taken from A before B starts; every read below goes through A even though the client
        // lives on B.
        final ClientPersistence persistenceA = a.injector.getInstance(ClientPersistence.class);
        final TestBroker b = cluster.start("B");
        final ClusterRequestSender senderA = a.injector.getInstance(ClusterRequestSender.class);
        // Waits until A's request sender reports B as connected, so the lookups that follow can
        // reach B.
        awaitTrue(() -> senderA.isNodeConnected("B"));
        final NodeRegistry registryA = a.injector.getInstance(Key.get(NodeRegistry.class, ClusterNodeQualifier.class));
        String clientId = null;
        // Tries client-0, client-1 and so on, and keeps the first id that A's registry maps to
        // "B". The loop has no upper bound, so it ends only once such an id is found.
        for (int i = 0; clientId == null; i++) {
            clientId = "B".equals(registryA.getConnectedNode("client-" + i)) ? "client-" + i : null;
        }
        // clean=false is what the later isCleanStart and post-disconnect checks rely on; the TLS,
        // credential, proxy and will options reappear in the connection assertions.
        b.run("connect " + clientId + " user=bob password=secret clean=false listener=tls tls=TLSv1.2"
                + " proxy.src=192.0.2.1:4000 proxy.tlv=PP2_TYPE_AUTHORITY:example.org will.topic=last/will will.payload=bye");
        b.run("subscribe " + clientId + " a/b 1");

        // getClientData returns a future, so each read blocks for at most 10 seconds.
        ClientData data = persistenceA.getClientData(clientId).get(10, TimeUnit.SECONDS);
        final SessionDetails session = data.getSession().getSessionDetails();
        assertTrue(data.getSession().isPresent() && session.isActive() && !session.isCleanStart());
        assertEquals("B", session.getNodeId());
        assertEquals(ImmutableSet.of(new Topic("a/b", QoS.AT_LEAST_ONCE)), session.getSubscriptions());
        // Besides the set equality, checks the QoS of the one stored subscription directly.
        assertEquals(QoS.AT_LEAST_ONCE, session.getSubscriptions().iterator().next().getQoS());
        final ConnectionDetails connection = data.getConnection().getDetails();
        assertTrue(data.getConnection().isConnected() && connection.isTls());
        assertEquals("bob", connection.getUsername());
        assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), connection.getPassword());
        assertEquals("TLSv1.2", connection.getTlsVersion());
        assertEquals("last/will", connection.getTopic());
        assertEquals(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, connection.getProxyTlvs().get(0).getType());
        assertArrayEquals("example.org".getBytes(StandardCharsets.UTF_8), connection.getProxyTlvs().get(0).getValue());

        b.run("disconnect " + clientId);
        // Because the session was not clean it stays present after the disconnect, but it is no
        // longer active and the connection reads as disconnected.
        data = persistenceA.getClientData(clientId).get(10, TimeUnit.SECONDS);
        assertTrue(data.getSession().isPresent() && !data.getSession().getSessionDetails().isActive());
        assertFalse(data.getConnection().isConnected());

        // An unknown client id must resolve to the shared ClientData.EMPTY instance, which is
        // compared by identity rather than by equality.
        assertSame(ClientData.EMPTY, persistenceA.getClientData("nobody").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void providerChoosesClusterPersistenceOnlyWithTheClusterOn() throws Exception {
        // A broker started without the rule gets SingleInstancePersistence. Exact classes are
        // compared, so a subclass of either would fail.
        assertEquals(SingleInstancePersistence.class, new TestBroker().injector.getInstance(ClientPersistence.class).getClass());
        assertEquals(ClusterPersistence.class, cluster.start("A").injector.getInstance(ClientPersistence.class).getClass());
    }
}
