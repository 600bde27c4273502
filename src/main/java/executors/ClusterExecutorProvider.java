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
 * "cluster.thread-pool.keep-alive.seconds" without work.
 */
public class ClusterExecutorProvider implements Provider<ListeningExecutorService> {

    private final ConfigReader configReader;

    @Inject
    public ClusterExecutorProvider(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    @Override
    public ListeningExecutorService get() {
        final int size = configReader.getInt("cluster.thread-pool.size.maximum");
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size,
                configReader.getLong("cluster.thread-pool.keep-alive.seconds"), TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat("cluster-%d").setDaemon(true).build());
        executor.allowCoreThreadTimeOut(true);
        return MoreExecutors.listeningDecorator(executor);
    }
}
