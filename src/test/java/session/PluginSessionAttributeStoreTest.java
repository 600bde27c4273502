/*
 * Drives the plugin-facing AsyncSessionAttributeStore on TestBroker instances started alone or
 * through the ClusterNodes rule, with clients created by shell commands. Each store call returns a
 * future unwrapped with ClusterNodes.get, and a failure shows up as the cause of an
 * ExecutionException. The cases cover putting, reading, listing, removing and clearing attributes,
 * clients without a session, a cluster gated by its oldest node's version, and version requests
 * that never get an answer.
 */
package session;

import cluster.ClusterNodeRegistry;
import cluster.ClusterNodes;

import com.google.common.base.Optional;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.services.AsyncSessionAttributeStore;
import com.hivemq.spi.services.exception.IncompatibleHiveMQVersionException;
import com.hivemq.spi.services.exception.NoSuchClientIdException;

import host.TestBroker;

import org.jgroups.Address;
import org.jgroups.View;
import org.jgroups.util.UUID;
import org.junit.Rule;
import org.junit.Test;

import transport.JGroupsRequestSender;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import static cluster.ClusterNodes.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The session attribute store the broker stand-in hands to plugins, over the project's attribute
 * service, on a single broker and in a cluster.
 */
public class PluginSessionAttributeStoreTest {

    /**
     * The cluster tests start their nodes through this rule.
     */
    @Rule
    public final ClusterNodes cluster = new ClusterNodes();

    @Test
    public void pluginsSetAndReadTheAttributesOfASessionWithTheClusterOff() throws Exception {
        final TestBroker broker = new TestBroker();
        broker.run("connect c1");
        final AsyncSessionAttributeStore store = broker.injector.getInstance(AsyncSessionAttributeStore.class);
        get(store.putAsString("c1", "color", "dark red"));
        get(store.put("c1", "size", new byte[]{1, 2}));
        // A value put as a string reads back through getAsString as a present Optional.
        assertEquals("dark red", get(store.getAsString("c1", "color")).get());
        assertArrayEquals(new byte[]{1, 2}, get(store.get("c1", "size")).get());
        assertEquals(ImmutableSet.of("color", "size"), get(store.getAll("c1")).get().keySet());
        // remove hands back the removed value as bytes, here the UTF-8 bytes of the string that
        // was put.
        assertArrayEquals("dark red".getBytes(StandardCharsets.UTF_8), get(store.remove("c1", "color")).get());
        assertFalse(get(store.get("c1", "color")).isPresent());
        // Removing a missing attribute yields an absent Optional rather than a failure.
        assertFalse(get(store.remove("c1", "color")).isPresent());

        get(store.clear("c1"));
        // After clear, getAll is expected to be absent rather than an empty map.
        assertFalse("cleared", get(store.getAll("c1")).isPresent());
    }

    @Test
    public void aClientWithoutSessionHasNoAttributes() throws Exception {
        final TestBroker broker = new TestBroker();
        final AsyncSessionAttributeStore store = broker.injector.getInstance(AsyncSessionAttributeStore.class);
        // "ended" connects with a clean session, so after its disconnect it has none. "kept"
        // connects with clean=false, so its session outlives the disconnect.
        broker.run("connect ended");
        broker.run("disconnect ended");
        broker.run("connect kept clean=false");
        broker.run("disconnect kept");
        get(store.putAsString("kept", "k", "v"));
        // Attributes can be set on a persistent session whose client is disconnected.
        assertEquals("a persistent session keeps its attributes", "v", get(store.getAsString("kept", "k")).get());
        // Each of the five operations must fail with NoSuchClientIdException, both for an id never
        // seen and for one whose clean session has ended.
        for (final String clientId : new String[]{"unknown", "ended"}) {
            assertFails(NoSuchClientIdException.class, () -> get(store.put(clientId, "k", new byte[0])));
            assertFails(NoSuchClientIdException.class, () -> get(store.get(clientId, "k")));
            assertFails(NoSuchClientIdException.class, () -> get(store.getAll(clientId)));
            assertFails(NoSuchClientIdException.class, () -> get(store.remove(clientId, "k")));
            assertFails(NoSuchClientIdException.class, () -> get(store.clear(clientId)));
        }
    }

    @Test
    public void aClusterOfNodesFrom330OnHasAttributesAndAnOlderNodeStopsThem() throws Exception {
        final TestBroker a = cluster.start("A");
        final TestBroker b = cluster.start("B");
        cluster.awaitView();
        // The client lives on B while the store is used on A, so the put and read have to reach
        // across the cluster.
        b.run("connect c1");
        final AsyncSessionAttributeStore store = a.injector.getInstance(AsyncSessionAttributeStore.class);
        get(store.putAsString("c1", "k", "v"));
        assertEquals("v", get(store.getAsString("c1", "k")).get());

        // C runs 3.2.0, below 3.3.0. Once it is in the view, the same read fails with
        // IncompatibleHiveMQVersionException.
        cluster.start("C", "broker.version", "3.2.0");
        cluster.awaitView();
        assertFails(IncompatibleHiveMQVersionException.class, () -> get(store.get("c1", "k")));
    }

    @Test
    public void aVersionRequestThatTimesOutFailsTheReadAndTheRemoval() throws Exception {
        final TestBroker a = cluster.start("A");
        cluster.start("B");
        cluster.awaitView();
        a.run("connect c1");
        final AsyncSessionAttributeStore store = a.injector.getInstance(AsyncSessionAttributeStore.class);
        get(store.putAsString("c1", "k", "v"));
        // A member Z joins A's view and never answers, as a node whose connection is lost.
        final ClusterNodeRegistry registry = a.injector.getInstance(ClusterNodeRegistry.class);
        // Z is registered under a logical name in JGroups' UUID cache and put into A's view (id
        // 100) with A and B. No broker runs behind Z, so requests to it get no answer.
        final UUID z = UUID.randomUUID();
        UUID.add(z, "Z");
        a.injector.getInstance(JGroupsRequestSender.class).viewAccepted(new View(registry.toAddress("A"), 100,
                Arrays.<Address>asList(registry.toAddress("A"), registry.toAddress("B"), z)));
        // Both futures are created before either is awaited, so both requests are outstanding at
        // once.
        final ListenableFuture<Optional<byte[]>> read = store.get("c1", "k");
        final ListenableFuture<Optional<byte[]>> removal = store.remove("c1", "k");
        // Each fails with a TimeoutException rather than staying pending.
        assertFails(TimeoutException.class, () -> get(read));
        assertFails(TimeoutException.class, () -> get(removal));
    }

    /**
     * Only an ExecutionException is caught, and its cause must be exactly the expected class, not
     * a subclass. Any other exception passes straight out of the test.
     */
    private static void assertFails(final Class<? extends Exception> expected, final Callable<?> call) throws Exception {
        try {
            call.call();
            // fail throws an AssertionError, which this catch does not swallow.
            fail("expected " + expected.getSimpleName());
        } catch (final ExecutionException e) {
            assertEquals(expected, e.getCause().getClass());
        }
    }
}
