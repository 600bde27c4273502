package dashboard;

import dropped.ApplicationService;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

import java.util.EnumMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Drop counters set by the test, in place of the dropped-messages store.
 */
public class TestDropCounters implements ApplicationService {

    private final Map<DropReason, NavigableMap<Long, Long>> counts = new EnumMap<>(DropReason.class);
    private final Map<DropReason, Long> timestamps = new EnumMap<>(DropReason.class);

    /** The total of drops for the reason is now total, the last one at timestamp. */
    public synchronized void drop(final DropReason reason, final long timestamp, final long total) {
        series(reason).put(timestamp, total);
        timestamps.put(reason, timestamp);
    }

    private NavigableMap<Long, Long> series(final DropReason reason) {
        return counts.computeIfAbsent(reason, r -> new TreeMap<>());
    }

    @Override
    public synchronized ClientSnapshot getClientSnapshot() {
        return new ClientSnapshot("node-a", series(DropReason.INTERNAL_ERROR), series(DropReason.BEFORE_PUBLISH_SEND),
                series(DropReason.CLIENT_NOT_CONNECTED), series(DropReason.OFFLINE_MESSAGE_QUEUE_FULL),
                series(DropReason.INFLIGHT_QUEUE_FULL), series(DropReason.QOS_0_QUEUE_NOT_EMPTY), series(DropReason.QOS_0_CHANNEL_NOT_WRITABLE));
    }

    @Override
    public synchronized long getTimestamp(final DropReason reason) {
        return timestamps.getOrDefault(reason, 0L);
    }
}
