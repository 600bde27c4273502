/*
 * Chooses the dropped message service by the cluster setting: the cluster service when clustering
 * is enabled, otherwise the local one.
 */
package webinterface.metrics;

import config.ClusterEnabledCheck;

import com.google.inject.Singleton;

import javax.inject.Inject;
import javax.inject.Provider;

@Singleton
public class MetricsServiceProvider implements Provider<DroppedMessageService> {

    private final ClusterEnabledCheck clusterEnabledCheck;
    private final Provider<LocalMetricsService> localMetricsService;
    private final Provider<ClusterMetricsService> clusterMetricsService;

    @Inject
    public MetricsServiceProvider(ClusterEnabledCheck clusterEnabledCheck,
                                  Provider<LocalMetricsService> localMetricsService,
                                  Provider<ClusterMetricsService> clusterMetricsService) {

        this.clusterEnabledCheck = clusterEnabledCheck;
        this.localMetricsService = localMetricsService;
        this.clusterMetricsService = clusterMetricsService;
    }

    public DroppedMessageService getService() {
        // The check runs on every call, and only the chosen Provider is asked, so the other
        // service is not requested.
        if (clusterEnabledCheck.isClusterEnabled()) {
            return clusterMetricsService.get();
        } else {
            return localMetricsService.get();
        }
    }

    @Override
    public DroppedMessageService get() {
        // Injection through this Provider goes through the same choice as getService.
        return getService();
    }
}
