package cluster;

public class ClockEntry {

    private String nodeId;

    private Long startTime;

    private Long endTime;

    /**
     * Leaves every field null, so a new entry reports isUnset() as true.
     */
    public ClockEntry() {

    }

    public ClockEntry(String nodeId, Long startTime, Long endTime) {
        this.nodeId = nodeId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Only startTime decides this; nodeId and endTime may still be set.
     */
    public boolean isUnset() {
        return startTime == null;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
