/*
 * Builds a new settings object on each getter call from the key cluster.sync.<kind>.interval; for
 * example, getMergeSettings reads cluster.sync.merge.interval.
 */
package syncconfig;

import config.ConfigReader;

/**
 * The settings of each kind of cluster sync, from "cluster.sync.&lt;kind&gt;.interval".
 */
public class SyncConfig {

    private final ConfigReader configReader;

    public SyncConfig(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    public SyncSettings getSnapshotSettings() {
        return settings("snapshot");
    }

    public SyncSettings getJoinSettings() {
        return settings("join");
    }

    public SyncSettings getLeaveSettings() {
        return settings("leave");
    }

    public SyncSettings getMergeSettings() {
        return settings("merge");
    }

    public SyncSettings getDropSettings() {
        return settings("drop");
    }

    public SyncSettings getPingSettings() {
        return settings("ping");
    }

    public SyncSettings getStateSettings() {
        return settings("state");
    }

    public SyncSettings getViewSettings() {
        return settings("view");
    }

    public SyncSettings getHealthSettings() {
        return settings("health");
    }

    /**
     * Nothing is cached, so each call reads the config reader again. What a missing key gives
     * depends on the config reader's getInt.
     */
    private SyncSettings settings(final String kind) {
        return new SyncSettings(configReader.getInt("cluster.sync." + kind + ".interval"));
    }
}
