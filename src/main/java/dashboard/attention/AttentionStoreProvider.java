/*
 * Chooses which AttentionStore the dashboard uses. It picks the polling log writer when the web
 * interface is enabled or the default data store flag is set, and otherwise the store that keeps
 * nothing.
 */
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

    private final Provider<AttentionLogWriter> attentionLogWriterProvider;
    private final Provider<EmptyAttentionStore> emptyStoreProvider;

    @Inject
    public AttentionStoreProvider(final ConfigReader configuration,
                                  final WebInterfaceConfig webInterfaceConfig,
                                  final Provider<AttentionLogWriter> attentionLogWriterProvider,
                                  final Provider<EmptyAttentionStore> emptyStoreProvider) {

        this.configuration = configuration;
        this.webInterfaceConfig = webInterfaceConfig;

        this.attentionLogWriterProvider = attentionLogWriterProvider;
        this.emptyStoreProvider = emptyStoreProvider;
    }

    /**
     * Both conditions are checked on every call; e.g. a disabled web interface with the flag set
     * to true still yields the writer. Each call asks the chosen Provider again, so whether
     * instances are shared follows that provider's binding.
     */
    public AttentionStore getAttentionStore() {

        if (webInterfaceConfig.isEnabled() || configuration.getBoolean("webinterface.default.data.store.enabled")) {
            return attentionLogWriterProvider.get();
        }

        return emptyStoreProvider.get();
    }

    @Override
    public AttentionStore get() {
        return getAttentionStore();
    }
}
