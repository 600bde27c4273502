/* Stand-in for the broker host's plugin executor: "plugin.thread-pool.size" daemon threads, each ended after "plugin.thread-pool.keep-alive.seconds" without work. */
package host;

import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;
import com.hivemq.spi.services.PluginExecutorService;

import config.ConfigReader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

@Singleton
public class HostPluginExecutor extends ForwardingListeningExecutorService implements PluginExecutorService {

    private final ListeningExecutorService delegate;

    @Inject
    HostPluginExecutor(final ConfigReader configReader) {
        final int size = configReader.getInt("plugin.thread-pool.size");
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, configReader.getLong("plugin.thread-pool.keep-alive.seconds"),
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactoryBuilder().setNameFormat("plugin-executor-%d").setDaemon(true).build());
        executor.allowCoreThreadTimeOut(true);
        delegate = MoreExecutors.listeningDecorator(executor);
    }

    @Override
    protected ListeningExecutorService delegate() {
        return delegate;
    }
}
