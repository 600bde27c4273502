package app.webinterface.executor;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.hivemq.spi.annotations.NotNull;

import config.ConfigReader;
import config.InstanceIdentity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider class encapsulation the creation of the web-interface thread pool.
 */
public class WebinterfaceExecutorProvider implements Provider<ListeningExecutorService> {

    private static final Logger logger = LoggerFactory.getLogger(WebinterfaceExecutorProvider.class);

    private final MetricRegistry metricRegistry;

    private final ConfigReader configReader;

    //the identity of the instance is used in the thread names
    private final InstanceIdentity identity;

    @Inject
    public WebinterfaceExecutorProvider(final MetricRegistry metricRegistry, final ConfigReader configReader, final InstanceIdentity identity) {
        this.metricRegistry = metricRegistry;
        this.configReader = configReader;
        this.identity = identity;
    }

    /**
     * Return a thread pool executor with a maximum size of the configured maximum thread pool size.
     * Core threads are automatically released after the configured keep alive time.
     * The queue of the executor is unbounded.
     */
    @WebinterfaceExecutor
    public ListeningExecutorService createExecutor() {


        final ThreadPoolExecutor webinterfaceExecutor = createThreadPool();
        // Core and maximum size are equal, so letting core threads time out is the only way idle
        // threads are released. This requires a keep-alive greater than zero, or
        // ThreadPoolExecutor throws IllegalArgumentException.
        webinterfaceExecutor.allowCoreThreadTimeOut(true);

        // Metrics are registered under this name, which FrontendExecutorProvider also uses.
        return MoreExecutors.listeningDecorator(new InstrumentedExecutorService(webinterfaceExecutor, metricRegistry, "com.hivemq.webinterface.executor"));
    }

    /**
     * Creates the thread pool executor with values read from the config file
     */
    @NotNull
    private ThreadPoolExecutor createThreadPool() {

        // The thread factory fills %d with a running number per thread, e.g.
        // hivemq-webinterface-executor-<identifier>-0, then -1.
        final String threadNamingPattern = "hivemq-webinterface-executor-"+identity.getNodeId()+"-%d";

        final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(threadNamingPattern).build();

        final int poolSize = poolSize();
        logger.debug("Set webinterface executor thread pool size to {} ", poolSize);

        // Core and maximum are both the configured size and the queue is unbounded, so extra tasks
        // wait instead of being rejected. With size 4 and ten tasks, 4 run and 6 queue. A size of
        // zero or less fails here.
        return new ThreadPoolExecutor(poolSize, poolSize, keepAliveSeconds(), TimeUnit.SECONDS, Queues.<Runnable>newLinkedBlockingQueue(), threadFactory);
    }

    /**
     * @return the thread pool keep alive time from the config file
     */
    private int keepAliveSeconds() {
        return configReader.getInt("webinterface.thread-pool.keep.alive.seconds");
    }

    /**
     * @return the thread pool size from the config file
     */
    private int poolSize() {
        return configReader.getInt("webinterface.thread-pool.size.maximum");
    }

    @Override
    public ListeningExecutorService get() {
        return createExecutor();
    }

}
