/* Stand-in for the broker host: the services the dashboard, licence and plugins views get from the broker (metrics, licence service, plugin registry). */
package host;

import app.license.service.LicenseService;
import app.plugin.PluginRegistry;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;

import java.io.File;

public class DashboardHostModule extends AbstractModule {

    private final MetricRegistry metricRegistry;
    private final File home;

    public DashboardHostModule(final MetricRegistry metricRegistry, final File home) {
        this.metricRegistry = metricRegistry;
        this.home = home;
    }

    @Override
    protected void configure() {
        bind(BrokerMetrics.class).toInstance(new BrokerMetrics(metricRegistry));
        bind(LicenseService.class).to(NoLicenseService.class);
        bind(PluginRegistry.class).toInstance(new JarPluginRegistry(new File(home, "plugins")));
    }
}
