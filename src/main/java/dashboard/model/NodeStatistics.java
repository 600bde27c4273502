/*
 * Holds one node's time series as sorted concurrent maps from sample time to value, which callers
 * fill and read directly through the getters, plus a replaceable snapshot of system figures.
 */
package dashboard.model;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The dashboard time series of one node, keyed by sample time (epoch millis), and its latest
 * system figures.
 */
public class NodeStatistics {

    private final String nodeId;
    /**
     * Each map iterates in ascending time order and allows concurrent writes and reads; a second
     * value at the same millisecond replaces the first.
     */
    private final ConcurrentSkipListMap<Long, Long> connections = new ConcurrentSkipListMap<>();
    /**
     * The two message series keep whole NodeSample objects, each with its own read time, while the
     * other series keep plain counts.
     */
    private final ConcurrentSkipListMap<Long, NodeSample> incomingMessages = new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<Long, NodeSample> outgoingMessages = new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<Long, Long> subscriptions = new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<Long, Long> retainedMessages = new ConcurrentSkipListMap<>();
    private final ConcurrentSkipListMap<Long, Long> queuedMessages = new ConcurrentSkipListMap<>();
    /**
     * The cluster node count series.
     */
    private final ConcurrentSkipListMap<Long, Long> clusterNodeCounts = new ConcurrentSkipListMap<>();
    /**
     * Volatile, so a snapshot set on one thread is seen by the others; it is null until the first
     * set.
     */
    private volatile StatsSource statsSource;

    public NodeStatistics(final String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Returns the live map, not a copy, so changes made through it are what every other reader
     * sees.
     */
    public ConcurrentSkipListMap<Long, Long> getConnections() {
        return connections;
    }

    public ConcurrentSkipListMap<Long, NodeSample> getIncomingMessages() {
        return incomingMessages;
    }

    public ConcurrentSkipListMap<Long, NodeSample> getOutgoingMessages() {
        return outgoingMessages;
    }

    public ConcurrentSkipListMap<Long, Long> getSubscriptions() {
        return subscriptions;
    }

    public ConcurrentSkipListMap<Long, Long> getRetainedMessages() {
        return retainedMessages;
    }

    public ConcurrentSkipListMap<Long, Long> getQueuedMessages() {
        return queuedMessages;
    }

    public ConcurrentSkipListMap<Long, Long> getClusterNodeCounts() {
        return clusterNodeCounts;
    }

    public StatsSource getStatsSource() {
        return statsSource;
    }

    public void setStatsSource(final StatsSource statsSource) {
        this.statsSource = statsSource;
    }
}
