package cluster;

import cluster.session.ClusterSessionPersistence;

import com.google.common.util.concurrent.ListenableFuture;

import expiry.ExpiryPolicy;

import host.TestBroker;

import org.junit.rules.ExternalResource;

import store.ClientSessionStore;

import transport.ClusterRequestSender;
import transport.JGroupsRequestSender;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Broker nodes on 127.0.0.1 in this JVM, each a {@link TestBroker} with the cluster switched on, which
 * the start joins; they are stopped after the test.
 */
public class ClusterNodes extends ExternalResource {

    private final List<TestBroker> nodes = new ArrayList<>();
    private String hosts;

    /**
     * Starts a node that knows the nodes started before it, with the settings given as key, value.
     */
    public TestBroker start(final String nodeId, final String... settings) throws Exception {
        final int port = freePort();
        hosts = hosts == null ? "127.0.0.1[" + port + "]" : hosts + ",127.0.0.1[" + port + "]";
        final List<String> config = new ArrayList<>(Arrays.asList("cluster.enabled", "true", "node.id", nodeId,
                "cluster.tcp.bind_port", String.valueOf(port), "cluster.tcp.initial_hosts", hosts, "cluster.tcp.gms.join_timeout", "500"));
        config.addAll(Arrays.asList(settings));
        final TestBroker node = new TestBroker(config.toArray(new String[0]));
        nodes.add(node);
        return node;
    }

    /**
     * Waits until every node sees all of them.
     */
    public void awaitView() throws InterruptedException {
        for (final TestBroker node : nodes) {
            TestBroker.awaitTrue(() -> node.injector.getInstance(ClusterRequestSender.class).getNodeIds().size() == nodes.size());
        }
    }

    public static void stop(final TestBroker node) {
        node.injector.getInstance(JGroupsRequestSender.class).stop();
    }

    @Override
    protected void after() {
        nodes.forEach(ClusterNodes::stop);
    }

    public static <T> T get(final ListenableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /** The version of a session changed once, on the node. */
    public static ExpiryPolicy policy(final String nodeId) {
        final ExpiryPolicy policy = new ExpiryPolicy();
        policy.addNodeId(nodeId);
        return policy;
    }

    public static ClusterSessionPersistence persistence(final TestBroker node) {
        return node.injector.getInstance(ClusterSessionPersistence.class);
    }

    public static ClientSessionStore store(final TestBroker node) {
        return node.injector.getInstance(ClientSessionStore.class);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
