/*
 * Creates one Xodus environment from the configuration passed to the first load call, and returns
 * that same instance on every later call whatever configuration is passed.
 */
package startup;

import app.persistence.PersistenceConfig;

import com.hivemq.spi.annotations.NotNull;

import component.Component;

import config.PersistenceService;

import javax.inject.Inject;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Environments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the web interface's persistence once and hands out the open environment. The broker closes
 * it when it stops.
 */
@Component
public class Loader {

    private static final Logger log = LoggerFactory.getLogger(Loader.class);

    private final PersistenceService persistenceService;
    private Environment environment;

    @Inject
    public Loader(final PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    @NotNull
    public synchronized Environment load(@NotNull final PersistenceConfig config) {
        if (environment == null) {
            environment = Environments.newInstance(config.getFolder(), config.getEnvironmentConfig());
            persistenceService.register(environment::close);
            log.debug("Opened the web interface persistence in {}", config.getFolder());
        }
        return environment;
    }
}
