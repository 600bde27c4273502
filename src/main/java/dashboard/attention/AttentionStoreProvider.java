package dashboard.attention;

import config.ConfigReader;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import app.webinterface.config.WebInterfaceConfig;

@Singleton
public class AttentionStoreProvider implements Provider<AttentionStore> {

    private final ConfigReader configuration;
    private final WebInterfaceConfig webInterfaceConfig;

    private final Provider<AttentionLogWriter> persistentStoreProvider;
    private final Provider<EmptyAttentionStore> inMemoryStoreProvider;

    @Inject
    public AttentionStoreProvider(final ConfigReader configuration,
                                  final WebInterfaceConfig webInterfaceConfig,
                                  final Provider<AttentionLogWriter> persistentStoreProvider,
                                  final Provider<EmptyAttentionStore> inMemoryStoreProvider) {

        this.configuration = configuration;
        this.webInterfaceConfig = webInterfaceConfig;

        this.persistentStoreProvider = persistentStoreProvider;
        this.inMemoryStoreProvider = inMemoryStoreProvider;
    }

    public AttentionStore getAttentionStore() {

        if (webInterfaceConfig.isEnabled() || configuration.getBoolean("webinterface.default.data.store.enabled")) {
            return persistentStoreProvider.get();
        }

        return inMemoryStoreProvider.get();
    }

    @Override
    public AttentionStore get() {
        return getAttentionStore();
    }
}
