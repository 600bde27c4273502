/* Stand-in for the broker host's configuration provider and persistence service: the data folder of the host's SystemInformation, and closing the registered persistences (newest first) when the broker stops. */
package host;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.hivemq.spi.config.SystemInformation;

import config.PersistenceService;
import configuration.ConfigurationProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HostPersistence implements ConfigurationProvider, PersistenceService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostPersistence.class);

    private final SystemInformation systemInformation;
    private final Deque<Closeable> persistences = new ConcurrentLinkedDeque<>();

    @Inject
    HostPersistence(final SystemInformation systemInformation) {
        this.systemInformation = systemInformation;
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "persistence-shutdown"));
    }

    @Override
    public File getDataFolder() {
        return systemInformation.getDataFolder();
    }

    @Override
    public void register(final Closeable persistence) {
        persistences.push(persistence);
    }

    /** Closes every registered persistence once. */
    public void shutdown() {
        for (Closeable persistence = persistences.poll(); persistence != null; persistence = persistences.poll()) {
            try {
                persistence.close();
            } catch (final IOException | RuntimeException e) {
                LOGGER.error("Could not close persistence {}", persistence, e);
            }
        }
    }

    /** Binds this stand-in as the host's configuration provider and persistence service. */
    public static class Bindings extends AbstractModule {

        @Override
        protected void configure() {
            bind(ConfigurationProvider.class).to(HostPersistence.class);
            bind(PersistenceService.class).to(HostPersistence.class);
        }
    }
}
