/*
 * Holds one node's dropped-message counters as seven separate time series, each keyed by timestamp
 * in ascending order, copied in at construction and read back through plain getters.
 */
package snapshot;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The dropped-message counters of one node, one time series (timestamp to total count) per
 * {@link DropReason}.
 */
public class ClientSnapshot {

    /**
     * The node id is stored as given, with no check.
     */
    private final String nodeId;
    private final NavigableMap<Long, Long> internalErrorDrops;
    private final NavigableMap<Long, Long> beforePublishDrops;
    private final NavigableMap<Long, Long> clientNotConnectedDrops;
    private final NavigableMap<Long, Long> offlineQueueFullDrops;
    private final NavigableMap<Long, Long> inflightQueueFullDrops;
    private final NavigableMap<Long, Long> qos0QueueDrops;
    private final NavigableMap<Long, Long> qos0ChannelDrops;

    public ClientSnapshot(final String nodeId, final NavigableMap<Long, Long> internalErrorDrops,
                          final NavigableMap<Long, Long> beforePublishDrops, final NavigableMap<Long, Long> clientNotConnectedDrops,
                          final NavigableMap<Long, Long> offlineQueueFullDrops, final NavigableMap<Long, Long> inflightQueueFullDrops,
                          final NavigableMap<Long, Long> qos0QueueDrops, final NavigableMap<Long, Long> qos0ChannelDrops) {
        this.nodeId = nodeId;
        // Each map is copied into a new TreeMap, so later changes to the caller's maps do not
        // reach the snapshot; a NavigableMap is a SortedMap, so the copy keeps the source map's
        // comparator, and a null map throws NullPointerException.
        this.internalErrorDrops = new TreeMap<>(internalErrorDrops);
        this.beforePublishDrops = new TreeMap<>(beforePublishDrops);
        this.clientNotConnectedDrops = new TreeMap<>(clientNotConnectedDrops);
        this.offlineQueueFullDrops = new TreeMap<>(offlineQueueFullDrops);
        this.inflightQueueFullDrops = new TreeMap<>(inflightQueueFullDrops);
        this.qos0QueueDrops = new TreeMap<>(qos0QueueDrops);
        this.qos0ChannelDrops = new TreeMap<>(qos0ChannelDrops);
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * The getters return the internal maps themselves, so a caller that changes a returned map
     * changes this snapshot too.
     */
    public NavigableMap<Long, Long> getInternalErrorDrops() {
        return internalErrorDrops;
    }

    public NavigableMap<Long, Long> getBeforePublishDrops() {
        return beforePublishDrops;
    }

    public NavigableMap<Long, Long> getClientNotConnectedDrops() {
        return clientNotConnectedDrops;
    }

    public NavigableMap<Long, Long> getOfflineQueueFullDrops() {
        return offlineQueueFullDrops;
    }

    public NavigableMap<Long, Long> getInflightQueueFullDrops() {
        return inflightQueueFullDrops;
    }

    public NavigableMap<Long, Long> getQos0QueueDrops() {
        return qos0QueueDrops;
    }

    public NavigableMap<Long, Long> getQos0ChannelDrops() {
        return qos0ChannelDrops;
    }
}
