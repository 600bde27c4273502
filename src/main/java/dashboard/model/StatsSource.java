/*
 * Immutable snapshot of one node's system figures. The constructor copies plain values and
 * flattens a ByteCounters into four network fields, after which every field is final and nothing
 * changes. One instance can therefore be read from any thread and is replaced as a whole in
 * NodeStatistics rather than updated field by field.
 */
package dashboard.model;

/**
 * The system figures of one node at its latest sample, as the node statistics panel shows them.
 */
public class StatsSource {

    private final int cpuUsagePercent;
    private final long memoryUsed;
    private final long memoryMax;
    private final long diskUsed;
    private final long diskMax;
    /**
     * Copied from the ByteCounters totals and current rates, with read becoming incoming and write
     * becoming outgoing.
     */
    private final long networkIncomingTotal;
    private final long networkOutgoingTotal;
    private final long networkIncomingRate;
    private final long networkOutgoingRate;
    /**
     * The message totals are passed in separately and are not taken from the byte counters.
     */
    private final long mqttMessagesIncomingTotal;
    private final long mqttMessagesOutgoingTotal;
    /**
     * Version and hostname are stored as given, with no check for null.
     */
    private final String version;
    private final String hostname;
    private final long startTime;

    /**
     * The network argument must not be null, since its four getters are called here, and its later
     * changes are not reflected in this object.
     */
    public StatsSource(final int cpuUsagePercent, final long memoryUsed, final long memoryMax, final long diskUsed, final long diskMax,
                       final ByteCounters network, final long mqttMessagesIncomingTotal, final long mqttMessagesOutgoingTotal,
                       final String version, final String hostname, final long startTime) {
        this.cpuUsagePercent = cpuUsagePercent;
        this.memoryUsed = memoryUsed;
        this.memoryMax = memoryMax;
        this.diskUsed = diskUsed;
        this.diskMax = diskMax;
        this.networkIncomingTotal = network.getBytesReadTotal();
        this.networkOutgoingTotal = network.getBytesWriteTotal();
        this.networkIncomingRate = network.getBytesReadCurrent();
        this.networkOutgoingRate = network.getBytesWriteCurrent();
        this.mqttMessagesIncomingTotal = mqttMessagesIncomingTotal;
        this.mqttMessagesOutgoingTotal = mqttMessagesOutgoingTotal;
        this.version = version;
        this.hostname = hostname;
        this.startTime = startTime;
    }

    public int getCpuUsagePercent() {
        return cpuUsagePercent;
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public long getMemoryMax() {
        return memoryMax;
    }

    public long getDiskUsed() {
        return diskUsed;
    }

    public long getDiskMax() {
        return diskMax;
    }

    public long getNetworkIncomingTotal() {
        return networkIncomingTotal;
    }

    public long getNetworkOutgoingTotal() {
        return networkOutgoingTotal;
    }

    public long getNetworkIncomingRate() {
        return networkIncomingRate;
    }

    public long getNetworkOutgoingRate() {
        return networkOutgoingRate;
    }

    public long getMqttMessagesIncomingTotal() {
        return mqttMessagesIncomingTotal;
    }

    public long getMqttMessagesOutgoingTotal() {
        return mqttMessagesOutgoingTotal;
    }

    public String getVersion() {
        return version;
    }

    public String getHostname() {
        return hostname;
    }

    public long getStartTime() {
        return startTime;
    }
}
