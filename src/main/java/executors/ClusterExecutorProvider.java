/*
 * Builds a ThreadPoolExecutor wrapped as a ListeningExecutorService from config keys prefixed by
 * name. get() creates a new pool on each call, so sharing one pool relies on how the binding is
 * scoped.
 */
package executors;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import config.ConfigReader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The cluster executor: up to "cluster.thread-pool.size.maximum" daemon threads, each ended after
 * "cluster.thread-pool.keep-alive.seconds" without work. The callback executor is the same with the
 * "callback." settings.
 */
public class ClusterExecutorProvider implements Provider<ListeningExecutorService> {

    private final ConfigReader configReader;
    private final String name;

    @Inject
    public ClusterExecutorProvider(final ConfigReader configReader) {
        this(configReader, "cluster");
    }

    /**
     * Package-private; Callbacks uses it to switch the key prefix.
     */
    ClusterExecutorProvider(final ConfigReader configReader, final String name) {
        this.configReader = configReader;
        this.name = name;
    }

    @Override
    public ListeningExecutorService get() {
        final int size = configReader.getInt(name + ".thread-pool.size.maximum");
        // Core and maximum sizes are equal because, with an unbounded LinkedBlockingQueue, extra
        // tasks queue up instead of adding threads past the core size.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size,
                configReader.getLong(name + ".thread-pool.keep-alive.seconds"), TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
        // Without this, core threads would never time out and the keep-alive setting would have no
        // effect; the setting must then be above 0, or ThreadPoolExecutor throws
        // IllegalArgumentException.
        executor.allowCoreThreadTimeOut(true);
        return MoreExecutors.listeningDecorator(executor);
    }

    /**
     * The provider of the {@link CallbackExecutor}.
     */
    public static class Callbacks extends ClusterExecutorProvider {

        @Inject
        public Callbacks(final ConfigReader configReader) {
            super(configReader, "callback");
        }
    }
}
