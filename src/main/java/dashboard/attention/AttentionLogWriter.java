/*
 * Keeps the dashboard's attention log by polling the dropped-messages collector on the web
 * interface executor at a configured fixed delay. initialize must run first: it creates the list
 * and schedules writeAttentionLog. writeAttentionLog requests the collector's entries and, when
 * they arrive, swaps in a fresh copy. Readers get the current list through getAttentionLog while
 * the scheduled task replaces the reference, and this class does not modify a list once it has
 * been published.
 */
package dashboard.attention;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.spi.annotations.ThreadSafe;

import component.Component2;

import config.ConfigReader;

import dashboard.model.AttentionEntry;

import app.webinterface.executor.WebinterfaceExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dashboard.metrics.DroppedMessagesCollector;

@Component2
@ThreadSafe
public class AttentionLogWriter implements AttentionStore {

    private final static Logger logger = LoggerFactory.getLogger(AttentionLogWriter.class);

    /**
     * Replaced as a whole rather than edited in place; volatile so a reader thread sees the newest
     * list. Null until initialize runs.
     */
    private volatile CopyOnWriteArrayList<AttentionEntry> attentionLog;
    private final ListeningScheduledExecutorService executor;
    private final ConfigReader configuration;

    private final DroppedMessagesCollector droppedMessagesCollector;

    @Inject
    public AttentionLogWriter(@WebinterfaceExecutor final ListeningScheduledExecutorService executor,
                              final ConfigReader configuration,
                              final DroppedMessagesCollector droppedMessagesCollector) {

        this.executor = executor;
        this.configuration = configuration;

        this.droppedMessagesCollector = droppedMessagesCollector;
    }

    @PostConstruct
    public void initialize() {
        attentionLog = new CopyOnWriteArrayList<>();

        // Milliseconds, used both as the first delay and as the gap between runs; e.g. 5000 means
        // the first write comes after 5 s and each later one 5 s after the previous run finishes.
        int writeDelay = configuration.getInt("webinterface.dashboard.attention_log.write.delay");

        executor.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        // Catching here keeps the schedule alive, because an exception escaping a
                        // scheduleWithFixedDelay task suppresses all later runs.
                        try {
                            writeAttentionLog();
                        } catch (final Exception e) {
                            logger.debug("Exception thrown while writing attention log: ", e);
                        }
                    }
                },
        writeDelay, writeDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public List<AttentionEntry> getAttentionLog() {
        // Returns the current list itself; consumers such as the metrics pusher copy it before
        // adding to it or sorting it.
        return attentionLog;
    }

    @Override
    public void writeAttentionLog() {

        // The collector hands back its own list in an already-completed future, so the
        // two-argument addCallback runs onSuccess at once on this thread.
        final ListenableFuture<List<AttentionEntry>> messageFuture = droppedMessagesCollector.collect();
        Futures.addCallback(
                messageFuture,
                new FutureCallback<List<AttentionEntry>>() {
                    @Override
                    public void onSuccess(@Nullable final List<AttentionEntry> result) {
                        // A null result leaves the previous log in place.
                        if (result == null) {
                            return;
                        }
                        // Copying into a new list keeps later changes to the collector's list from
                        // reaching readers, and the single volatile write publishes it.
                        attentionLog = new CopyOnWriteArrayList<>(result);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        logger.debug("Writing attention log failed: ", t);
                    }
                });
    }
}
