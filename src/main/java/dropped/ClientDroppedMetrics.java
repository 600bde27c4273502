/*
 * A plain mutable holder with no locking of its own. ApplicationServiceImpl changes it by
 * read-modify-write through the getters and setters while it holds the client map's lock.
 */
package dropped;

/**
 * The dropped messages of one client. Reconnect amounts count the QoS 1 and 2 messages dropped
 * while they waited for the client to come back; task amounts count the messages dropped while
 * they were being sent to it.
 */
public class ClientDroppedMetrics {

    /**
     * Holds the sum of the sizes passed in for each drop of this client.
     */
    private long totalSize;
    /**
     * Counts each drop, of any reason and any QoS.
     */
    private long totalAmount;
    private long reconnectQos1Amount;
    private long taskQos1Amount;
    private long reconnectQos2Amount;
    private long taskQos2Amount;
    /**
     * Counts the drops that were not reconnect drops, at every QoS, so the difference between this
     * value and the two task QoS amounts is the number of QoS 0 task drops.
     */
    private long taskTotalAmount;
    private long maxMessageSize;
    /**
     * A new object holds 0 here until the store sets min to the size of the first drop; after
     * that, only Math.min lowers it.
     */
    private long minMessageSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(final long totalAmount) {
        this.totalAmount = totalAmount;
    }

    public long getReconnectQos1Amount() {
        return reconnectQos1Amount;
    }

    public void setReconnectQos1Amount(final long reconnectQos1Amount) {
        this.reconnectQos1Amount = reconnectQos1Amount;
    }

    public long getTaskQos1Amount() {
        return taskQos1Amount;
    }

    public void setTaskQos1Amount(final long taskQos1Amount) {
        this.taskQos1Amount = taskQos1Amount;
    }

    public long getReconnectQos2Amount() {
        return reconnectQos2Amount;
    }

    public void setReconnectQos2Amount(final long reconnectQos2Amount) {
        this.reconnectQos2Amount = reconnectQos2Amount;
    }

    public long getTaskQos2Amount() {
        return taskQos2Amount;
    }

    public void setTaskQos2Amount(final long taskQos2Amount) {
        this.taskQos2Amount = taskQos2Amount;
    }

    public long getTaskTotalAmount() {
        return taskTotalAmount;
    }

    public void setTaskTotalAmount(final long taskTotalAmount) {
        this.taskTotalAmount = taskTotalAmount;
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
