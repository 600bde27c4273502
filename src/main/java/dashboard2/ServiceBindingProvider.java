/*
 * Supplies the DashboardMetricsService binding from the injected DashboardMetricsPusher provider.
 * Both get() and getMetricsService() ask that provider again on each call, so whether callers
 * share one pusher depends on how the pusher itself is bound.
 */
package dashboard2;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ServiceBindingProvider implements Provider<DashboardMetricsService> {

    private final Provider<DashboardMetricsPusher> singleInstanceServiceProvider;

    @Inject
    public ServiceBindingProvider(final Provider<DashboardMetricsPusher> singleInstanceServiceProvider) {
        this.singleInstanceServiceProvider = singleInstanceServiceProvider;
    }

    public DashboardMetricsService getMetricsService() {
        return singleInstanceServiceProvider.get();
    }

    @Override
    public DashboardMetricsService get() {
        return getMetricsService();
    }
}
