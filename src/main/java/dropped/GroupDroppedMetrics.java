/*
 * A plain mutable holder that ApplicationServiceImpl updates while holding the group map's lock.
 */
package dropped;

/**
 * The dropped messages of one shared subscription group; the client count is the number of its
 * clients that had messages dropped.
 */
public class GroupDroppedMetrics {

    /**
     * Raised only when a client id first enters the group's client set, so it counts distinct
     * clients, not drops.
     */
    private long clientCount;
    private long totalSize;
    /**
     * Counts each drop for the group, of any reason and any QoS.
     */
    private long amount;
    private long maxMessageSize;
    /**
     * Starts at the first drop's size, then only goes lower.
     */
    private long minMessageSize;

    public long getClientCount() {
        return clientCount;
    }

    public void setClientCount(final long clientCount) {
        this.clientCount = clientCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(final long amount) {
        this.amount = amount;
    }

    public long getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(final long maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public long getMinMessageSize() {
        return minMessageSize;
    }

    public void setMinMessageSize(final long minMessageSize) {
        this.minMessageSize = minMessageSize;
    }
}
