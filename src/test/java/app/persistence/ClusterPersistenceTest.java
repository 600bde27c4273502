package app.persistence;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Key;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;

import host.TestBroker;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nodes.NodeRegistry;

import org.junit.After;
import org.junit.Test;

import qualifiers.ClusterNodeQualifier;


import transport.ClusterRequestSender;
import transport.JGroupsRequestSender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClusterPersistenceTest {

    private final List<TestBroker> nodes = new ArrayList<>();
    private String hosts;

    @After
    public void stopNodes() {
        for (final TestBroker node : nodes) {
            node.injector.getInstance(JGroupsRequestSender.class).stop();
        }
    }

    @Test
    public void nodeAShowsAClientConnectedToNodeB() throws Exception {
        final ClientPersistence persistenceA = startNode("A").injector.getInstance(ClientPersistence.class);
        final TestBroker b = startNode("B");
        final ClusterRequestSender senderA = nodes.get(0).injector.getInstance(ClusterRequestSender.class);
        for (int i = 0; i < 200 && !senderA.isNodeConnected("B"); i++) {
            Thread.sleep(50);
        }
        final NodeRegistry registryA = nodes.get(0).injector.getInstance(Key.get(NodeRegistry.class, ClusterNodeQualifier.class));
        String clientId = null;
        for (int i = 0; clientId == null; i++) {
            clientId = "B".equals(registryA.getConnectedNode("client-" + i)) ? "client-" + i : null;
        }
        b.run("connect " + clientId + " user=bob password=secret clean=false listener=tls tls=TLSv1.2"
                + " proxy.src=192.0.2.1:4000 proxy.tlv=PP2_TYPE_AUTHORITY:example.org will.topic=last/will will.payload=bye");
        b.run("subscribe " + clientId + " a/b 1");

        ClientData data = persistenceA.getClientData(clientId).get(10, TimeUnit.SECONDS);
        final SessionDetails session = data.getSession().getSessionDetails();
        assertTrue(data.getSession().isPresent() && session.isActive() && !session.isCleanStart());
        assertEquals("B", session.getConnectionId());
        assertEquals(ImmutableSet.of(new Topic("a/b", QoS.AT_LEAST_ONCE)), session.getSubscriptions());
        assertEquals(QoS.AT_LEAST_ONCE, session.getSubscriptions().iterator().next().getQoS());
        final ConnectionDetails connection = data.getConnection().getDetails();
        assertTrue(data.getConnection().isConnected() && connection.isTls());
        assertEquals("bob", connection.getUsername());
        assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), connection.getCertificate());
        assertEquals("TLSv1.2", connection.getAuthMethod());
        assertEquals("last/will", connection.getTopic());
        assertEquals(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, connection.getSubscriptions().get(0).getType());
        assertArrayEquals("example.org".getBytes(StandardCharsets.UTF_8), connection.getSubscriptions().get(0).getValue());

        b.run("disconnect " + clientId);
        data = persistenceA.getClientData(clientId).get(10, TimeUnit.SECONDS);
        assertTrue(data.getSession().isPresent() && !data.getSession().getSessionDetails().isActive());
        assertFalse(data.getConnection().isConnected());

        assertSame(ClientData.EMPTY, persistenceA.getClientData("nobody").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void providerChoosesClusterPersistenceOnlyWithTheClusterOn() throws Exception {
        assertEquals(SingleInstancePersistence.class, new TestBroker().injector.getInstance(ClientPersistence.class).getClass());
        assertEquals(SingleInstancePersistence.class, new TestBroker("cluster.enabled", "false").injector.getInstance(ClientPersistence.class).getClass());
        final TestBroker clustered = new TestBroker("cluster.enabled", "true");
        nodes.add(clustered);
        assertEquals(ClusterPersistence.class, clustered.injector.getInstance(ClientPersistence.class).getClass());
    }

    /** A node as the project's start makes it with the cluster on. */
    private TestBroker startNode(final String nodeId) throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        hosts = hosts == null ? "127.0.0.1[" + port + "]" : hosts + ",127.0.0.1[" + port + "]";
        final TestBroker node = new TestBroker("cluster.enabled", "true", "node.id", nodeId, "cluster.tcp.bind_port", String.valueOf(port),
                "cluster.tcp.initial_hosts", hosts, "cluster.tcp.gms.join_timeout", "500", "broker.version", "3.4.0");
        node.injector.getInstance(JGroupsRequestSender.class).start();
        nodes.add(node);
        return node;
    }
}
