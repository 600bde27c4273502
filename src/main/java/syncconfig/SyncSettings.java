package syncconfig;

/**
 * The settings of one kind of cluster sync.
 */
public class SyncSettings {

    private final int interval;

    public SyncSettings(final int interval) {
        this.interval = interval;
    }

    /**
     * The milliseconds between two periodic syncs.
     */
    public int getInterval() {
        return interval;
    }
}
