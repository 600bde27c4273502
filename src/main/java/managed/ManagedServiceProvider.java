/*
 * Supplies the dashboard statistics service by passing each get call on to the injected
 * NodeStatisticsWriter provider, so callers receive the writer through its ManagedService
 * interface.
 */
package managed;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ManagedServiceProvider implements Provider<ManagedService> {

    private final Provider<NodeStatisticsWriter> statisticsWriterProvider;

    @Inject
    public ManagedServiceProvider(final Provider<NodeStatisticsWriter> statisticsWriterProvider) {
        this.statisticsWriterProvider = statisticsWriterProvider;
    }

    public ManagedService getManagedService() {
        return statisticsWriterProvider.get();
    }

    @Override
    public ManagedService get() {
        return getManagedService();
    }
}
