/*
 * Mutable holder for four byte figures, all zero until their setters are called. StatsSource reads
 * each of them once in its constructor, so setting them later does not change a StatsSource
 * already built.
 */
package dashboard.model;

/**
 * The network byte counters of one node: totals and the current rates per second.
 */
public class ByteCounters {

    /**
     * The Current pair holds the per-second rates and the Total pair the running totals;
     * StatsSource takes read as incoming and write as outgoing.
     */
    private long bytesReadCurrent;
    private long bytesWriteCurrent;
    private long bytesReadTotal;
    private long bytesWriteTotal;

    public long getBytesReadCurrent() {
        return bytesReadCurrent;
    }

    public void setBytesReadCurrent(final long bytesReadCurrent) {
        this.bytesReadCurrent = bytesReadCurrent;
    }

    public long getBytesWriteCurrent() {
        return bytesWriteCurrent;
    }

    public void setBytesWriteCurrent(final long bytesWriteCurrent) {
        this.bytesWriteCurrent = bytesWriteCurrent;
    }

    public long getBytesReadTotal() {
        return bytesReadTotal;
    }

    public void setBytesReadTotal(final long bytesReadTotal) {
        this.bytesReadTotal = bytesReadTotal;
    }

    public long getBytesWriteTotal() {
        return bytesWriteTotal;
    }

    public void setBytesWriteTotal(final long bytesWriteTotal) {
        this.bytesWriteTotal = bytesWriteTotal;
    }
}
