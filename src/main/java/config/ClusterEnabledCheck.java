package config;

import syncconfig.SyncConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells whether this node runs in a cluster: the setting "cluster.enabled" (off unless set).
 */
@Singleton
public class ClusterEnabledCheck {

    public static final String CLUSTER_ENABLED = "cluster.enabled";

    private final ConfigReader configReader;

    @Inject
    public ClusterEnabledCheck(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    public boolean isClusterEnabled() {
        return configReader.getBoolean(CLUSTER_ENABLED);
    }

    public SyncConfig getSyncConfig() {
        return new SyncConfig(configReader);
    }
}
