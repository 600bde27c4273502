/*
 * When the injector builds this object, the @PostConstruct start method hands the persistence
 * configuration to the loader once per instance.
 */
package app.persistence;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import startup.Loader;

public class PersistenceStarter {

    private final Loader loader;
    private final PersistenceConfig config;

    @Inject
    public PersistenceStarter(Loader loader, PersistenceConfig config) {
        this.loader = loader;
        this.config = config;
    }

    @PostConstruct
    public void start() {
        loader.load(config);
    }
}
