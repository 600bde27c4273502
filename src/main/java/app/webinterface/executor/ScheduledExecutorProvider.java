/*
 * Supplies one scheduled executor for the web interface, built on the first call to getExecutor
 * and reused on every call after that. Its threads are named with the node id and a running
 * number. Its fixed core size comes from the same maximum pool size setting the other web
 * interface pools use. The pool is wrapped first for metrics and then in a Guava listening
 * decorator, and get delegates to getExecutor, so injection and direct calls share the same
 * instance.
 */
package app.webinterface.executor;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import config.ConfigReader;
import config.InstanceIdentity;

import component.Component;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

/**
 * Injection provider class wrapping the scheduled executor. The executor is created lazily on first use.
 */
@Component
public class ScheduledExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final MetricRegistry metricRegistry;

    /**
     * Null until the first getExecutor call, then holds the executor that every later call
     * returns.
     */
    private ListeningScheduledExecutorService executor;

    private final ConfigReader configReader;

    //the identity of the instance is used in the thread names
    private final InstanceIdentity identity;

    @Inject
    public ScheduledExecutorProvider(final MetricRegistry metricRegistry, final ConfigReader configReader, final InstanceIdentity identity) {
        this.metricRegistry = metricRegistry;
        this.configReader = configReader;
        this.identity = identity;
    }

    @WebinterfaceExecutor
    public ListeningScheduledExecutorService getExecutor() {

        // Building only on first use means the config is read and threads are set up once, not per
        // injection.
        if (executor == null) {

            ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("hivemq-webinterface-scheduled-executor-"+identity.getNodeId()+"-%d").build();
            // Executors.newScheduledThreadPool treats this as the core size, so a setting of 8
            // gives a pool that keeps 8 scheduler threads.
            final int maximumPoolSize = configReader.getInt("webinterface.thread-pool.size.maximum");
            // Metrics go under a name distinct from the plain executors' name, so the two kinds of
            // pool report separately.
            executor = MoreExecutors.listeningDecorator(new InstrumentedScheduledExecutorService(Executors.newScheduledThreadPool(maximumPoolSize, threadFactory), metricRegistry,
                    "com.hivemq.webinterface.scheduled-executor"));

        }
        return executor;
    }

    @Override
    public ListeningScheduledExecutorService get() {
        return getExecutor();
    }

}
