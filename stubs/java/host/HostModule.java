/* Stand-in for the broker host: the SPI services and host values that the broker hands to this web interface. */
package host;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.AbstractModule;
import com.hivemq.spi.config.SystemInformation;
import com.hivemq.spi.metrics.HiveMQMetric;
import com.hivemq.spi.services.AsyncMetricService;

import config.ConfigReader;
import config.InstanceIdentity;

import java.io.File;
import java.util.UUID;

public class HostModule extends AbstractModule {

    /** The broker version this stand-in reports unless the setting "broker.version" says otherwise. */
    public static final String VERSION = "3.4.0";

    private final ConfigReader configReader;
    private final MetricRegistry metricRegistry = new MetricRegistry();
    private final String nodeId;

    public HostModule(final ConfigReader configReader) {
        this.configReader = configReader;
        final String configured = configReader.getString("node.id");
        this.nodeId = configured != null ? configured : UUID.randomUUID().toString().substring(0, 8);
    }

    @Override
    protected void configure() {
        bind(ConfigReader.class).toInstance(configReader);
        bind(MetricRegistry.class).toInstance(metricRegistry);
        bind(InstanceIdentity.class).toInstance(() -> nodeId);
        final File home = new File(configReader.getString("broker.home") != null ? configReader.getString("broker.home") : ".");
        bind(SystemInformation.class).toInstance(new SystemInformation() {
            @Override
            public String getHiveMQVersion() {
                // The version comes from the "broker.version" setting or the fixed VERSION in this
                // stub, unlike HiveMQ, which reports the version of the broker that is actually
                // running.
                return configReader.getString("broker.version") != null ? configReader.getString("broker.version") : VERSION;
            }

            @Override
            public File getHiveMQHomeFolder() {
                return home;
            }

            @Override
            public File getDataFolder() {
                final File data = new File(home, "data");
                data.mkdirs();
                return data;
            }
        });
        bind(AsyncMetricService.class).toInstance(new AsyncMetricService() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Metric> ListenableFuture<T> getHiveMQMetric(final HiveMQMetric<T> metric) {
                return Futures.immediateFuture((T) metricRegistry.getMetrics().get(metric.name()));
            }
        });
        requestInjection(new WebListeners(configReader));
        // clients
        install(new ClientCommands.Services());
        // dashboard, licence, plugins
        install(new DashboardHostModule(metricRegistry, home));
        // backend services
        install(new HostPersistence.Bindings());
        install(new AttributeCommands.Services());
        bind(session.SessionPublisher.class).to(DeliveryCommands.class);
    }
}
