/*
 * Picks the ClientPersistence implementation from configuration: with clustering enabled it yields
 * the cluster implementation, otherwise the single-instance one. The check runs on each get call
 * and delegates to the injected provider, so instance scope is left to the injector's bindings.
 */
package app.persistence;

import javax.inject.Inject;
import javax.inject.Provider;

import component.Component;
import config.ClusterEnabledCheck;

@Component
public class PersistenceProvider implements Provider<ClientPersistence> {
    private final ClusterEnabledCheck clusterConfig;
    private final Provider<SingleInstancePersistence> singleInstanceProvider;
    private final Provider<ClusterPersistence> clusterProvider;

    @Inject
    public PersistenceProvider(ClusterEnabledCheck clusterConfig, Provider<SingleInstancePersistence> singleInstanceProvider, Provider<ClusterPersistence> clusterProvider) {
        this.clusterConfig = clusterConfig;
        this.singleInstanceProvider = singleInstanceProvider;
        this.clusterProvider = clusterProvider;
    }

    public ClientPersistence getPersistence() {
        if (clusterConfig.isClusterEnabled()) return clusterProvider.get();
        else return singleInstanceProvider.get();

    }

    @Override
    public ClientPersistence get() {
        return getPersistence();
    }
}
