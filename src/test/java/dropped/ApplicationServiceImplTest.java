/*
 * Tests the dropped-message store, built from a config reader, a node id supplier and a scheduler.
 * One test records drops and reads the per-client and per-group metrics, which are kept in maps of
 * bounded size that let the least recently updated entry go when full. The other starts the
 * scheduled writing and polls until totals appear on timestamps that are multiples of the
 * configured interval.
 */
package dropped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import config.ConfigReader;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

import java.util.NavigableMap;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class ApplicationServiceImplTest {

    /**
     * One scheduler thread serves the store's writing; it is stopped after each test so no task
     * outlives it.
     */
    private final ListeningScheduledExecutorService scheduler = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1));

    @After
    public void tearDown() {
        scheduler.shutdownNow();
    }

    @Test
    public void dropsAreCountedPerClientAndGroupInMapsOfBoundedSize() {
        // Client metrics keep at most 2 clients and group metrics at most 1 group, and the node id
        // is "node-1".
        final ApplicationServiceImpl store = new ApplicationServiceImpl(new ConfigReader(ImmutableMap.of(
                "webinterface.local.dropped.message.client.metric.map.max.size", "2",
                "webinterface.local.dropped.message.group.metric.map.max.size", "1")), () -> "node-1", scheduler);

        store.messageDropped("a", "g1", DropReason.CLIENT_NOT_CONNECTED, 10, 1);
        store.messageDropped("a", "g1", DropReason.OFFLINE_MESSAGE_QUEUE_FULL, 30, 2);
        store.messageDropped("b", "g1", DropReason.INFLIGHT_QUEUE_FULL, 20, 1);
        store.messageDropped("b", "g1", DropReason.QOS_0_QUEUE_NOT_EMPTY, 5, 0);

        final ClientDroppedMetrics a = store.getClientMetrics().get("a");
        // Client a: 2 drops of 10 + 30 = 40 bytes, with a largest of 30 and a smallest of 10.
        assertEquals(2, a.getTotalAmount());
        assertEquals(40, a.getTotalSize());
        assertEquals(30, a.getMaxMessageSize());
        assertEquals(10, a.getMinMessageSize());
        // The test expects a's not-connected drop and queue-full drop to count as reconnect drops,
        // split by their last arguments 1 and 2, with no task drops.
        assertEquals(1, a.getReconnectQos1Amount());
        assertEquals(1, a.getReconnectQos2Amount());
        assertEquals(0, a.getTaskTotalAmount());
        final ClientDroppedMetrics b = store.getClientMetrics().get("b");
        // Both of b's reasons count as task drops, one of them with last argument 1, and its
        // smallest size is 5.
        assertEquals(1, b.getTaskQos1Amount());
        assertEquals(2, b.getTaskTotalAmount());
        assertEquals(5, b.getMinMessageSize());
        final GroupDroppedMetrics g1 = store.getGroupMetrics().get("g1");
        // Group g1 has seen 2 clients and 4 drops totalling 10 + 30 + 20 + 5 = 65 bytes.
        assertEquals(2, g1.getClientCount());
        assertEquals(4, g1.getAmount());
        assertEquals(65, g1.getTotalSize());
        assertEquals(30, g1.getMaxMessageSize());
        assertEquals(5, g1.getMinMessageSize());

        // Full maps let the least recently updated entry go.
        store.messageDropped("c", "g2", DropReason.INTERNAL_ERROR, 1, 0);
        // Client a was last updated before b, so c's arrival pushes a out; the single group slot
        // goes from g1 to g2.
        assertEquals(ImmutableMap.of("b", b, "c", store.getClientMetrics().get("c")), store.getClientMetrics());
        assertEquals(ImmutableMap.of("g2", store.getGroupMetrics().get("g2")), store.getGroupMetrics());
        store.messageDropped("b", "g1", DropReason.INTERNAL_ERROR, 1, 0);
        // g1 comes back as a new entry, so it has counted only client b.
        assertEquals(1, store.getGroupMetrics().get("g1").getClientCount());

        store.resetClientMetrics();
        store.resetGroupMetrics();
        // Each reset empties its own map.
        assertTrue(store.getClientMetrics().isEmpty());
        assertTrue(store.getGroupMetrics().isEmpty());
    }

    @Test
    public void totalsAreWrittenOnIntervalTimestampsUpToTheMaxSize() throws Exception {
        // At most 2 totals are kept, on timestamps that are multiples of 5, and the writer is
        // scheduled with a delay of 1.
        final ApplicationServiceImpl store = new ApplicationServiceImpl(new ConfigReader(ImmutableMap.of(
                "webinterface.local.dropped.message.total.metric.map.max.size", "2",
                "webinterface.local.dropped.message.total.metric.timestamp.interval", "5",
                "webinterface.local.dropped.message.total.metric.write.scheduler.delay", "1")), () -> "node-1", scheduler);
        // Both drops happen before writing starts, so the first written total already includes
        // them.
        store.messageDropped("a", null, DropReason.BEFORE_PUBLISH_SEND, 10, 0);
        store.messageDropped("a", null, DropReason.BEFORE_PUBLISH_SEND, 10, 0);
        store.startWriting();
        // Polls for up to 200 × 10 ms = 2 s until two totals have been written.
        for (int i = 0; i < 200 && store.getClientSnapshot().getBeforePublishDrops().size() < 2; i++) {
            Thread.sleep(10);
        }

        final ClientSnapshot snapshot = store.getClientSnapshot();
        final NavigableMap<Long, Long> drops = snapshot.getBeforePublishDrops();
        assertEquals("node-1", snapshot.getNodeId());
        assertEquals(2, drops.size());
        // Both keys fall on the 5-step interval.
        assertEquals(0, drops.firstKey() % 5);
        assertEquals(0, drops.lastKey() % 5);
        // The latest total holds the count of 2 for both drops, not just those since the last
        // write.
        assertEquals(Long.valueOf(2), drops.lastEntry().getValue());
        // A reason with no drops is still written, with a count of 0.
        assertEquals(Long.valueOf(0), snapshot.getInternalErrorDrops().lastEntry().getValue());
    }
}
