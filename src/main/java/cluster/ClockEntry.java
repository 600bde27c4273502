package cluster;

public class ClockEntry {

    private String version;

    private Long lastSeen;

    private Long firstSeen;

    /**
     * Leaves every field null, so a new entry reports isLive() as true.
     */
    public ClockEntry() {

    }

    public ClockEntry(String version, Long lastSeen, Long firstSeen) {
        this.version = version;
        this.lastSeen = lastSeen;
        this.firstSeen = firstSeen;
    }

    /**
     * Only lastSeen decides this; version and firstSeen may still be set.
     */
    public boolean isLive() {
        return lastSeen == null;
    }

    public String getVersion() {
        return version;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public Long getFirstSeen() {
        return firstSeen;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setFirstSeen(Long firstSeen) {
        this.firstSeen = firstSeen;
    }
}
