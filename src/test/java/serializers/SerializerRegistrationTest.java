/*
 * Checks that the transport's KryoSerialization, taken from a full TestBroker, round-trips a trace
 * recording, a holder of a mixed immutable list, and a named map. Besides testing equality after
 * deserialize, it scans the raw bytes for which class names the registered serializers do or do
 * not write.
 */
package serializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import collections.ImmutableListHolder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;

import host.HostPersistence;
import host.TestBroker;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.junit.Test;

import storage.NamedMap;

import trace.TraceRecording;
import trace.TraceRecordingStore;

import tracing.TraceRecordings;

import transport.KryoSerialization;

public class SerializerRegistrationTest {

    @Test
    public void theTransportsKryoRoundTripsRecordsListsAndNamedMaps() throws Exception {
        final Injector injector = new TestBroker().injector;
        final KryoSerialization kryo = injector.getInstance(KryoSerialization.class);

        final TraceRecording record = injector.getInstance(TraceRecordingStore.class).create(new TraceRecordings.Builder()
                .id("r1").createdAt(new DateTime(1000)).updatedAt(new DateTime(2000))
                .clientIds(ImmutableSet.of("c1", "c2")).topicFilters(ImmutableSet.of("a/#")).subscriberFilters(ImmutableSet.<String>of())
                .build(), true, false);
        // The registered serializers write their own formats: the dates as millis, the list
        // without its class, the name before the map.
        assertFalse(wire(kryo, record).contains("org.joda"));
        final TraceRecording read = (TraceRecording) kryo.deserialize(kryo.serialize(record));
        assertEquals("r1", read.getRecordings().getId());
        assertEquals(new DateTime(1000), read.getRecordings().getCreatedAt());
        assertEquals(new DateTime(2000), read.getRecordings().getUpdatedAt());
        assertEquals(ImmutableSet.of("c1", "c2"), read.getRecordings().getClientIds());
        assertEquals(ImmutableSet.of("a/#"), read.getRecordings().getTopicFilters());
        // An empty filter set must come back as an empty set.
        assertEquals(ImmutableSet.of(), read.getRecordings().getSubscriberFilters());
        assertTrue(read.isClientTracingEnabled());
        assertFalse(read.isTopicTracingEnabled());

        final ImmutableList<Object> list = ImmutableList.<Object>of("x", 1, ImmutableSet.of(2L));
        assertFalse(wire(kryo, new ImmutableListHolder(list)).contains("RegularImmutableLis"));
        assertEquals(list, ((ImmutableListHolder) kryo.deserialize(kryo.serialize(new ImmutableListHolder(list)))).getList());

        final NamedMap named = new NamedMap("cache-1", ImmutableMap.of("k", 1, "l", ImmutableList.of("v")));
        // The map's name must be written before the map's class name.
        assertTrue(wire(kryo, named).indexOf("cache-") < wire(kryo, named).indexOf("ImmutableMa"));
        final NamedMap map = (NamedMap) kryo.deserialize(kryo.serialize(named));
        assertEquals("cache-1", map.getName());
        assertEquals(ImmutableMap.of("k", 1, "l", ImmutableList.of("v")), map.getMap());
        // Shuts persistence down at the end of the test.
        injector.getInstance(HostPersistence.class).shutdown();
    }

    /**
     * ISO-8859-1 turns every byte into exactly one char, so indexOf positions match byte offsets.
     */
    private static String wire(final KryoSerialization kryo, final Object value) {
        return new String(kryo.serialize(value), StandardCharsets.ISO_8859_1);
    }
}
