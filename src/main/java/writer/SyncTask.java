/*
 * On one shared scheduler thread, calls a supplied replication function for every node except the
 * local one, with a fixed delay between rounds. SyncSource passes the function through start and
 * calls stop on the task it replaces. Subclasses override track to observe each node's future.
 */
package writer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import nodes.NodeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import transport.ClusterRequestSender;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Replicates one kind of data to every other node of the cluster, every interval milliseconds,
 * once its source has started it. A failed sync is logged and tried again the next time.
 */
public class SyncTask {

    private static final Logger log = LoggerFactory.getLogger(SyncTask.class);

    /**
     * A single daemon thread serves every SyncTask, so rounds of different tasks run one after
     * another and never keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("cluster-sync-%d").setDaemon(true).build());

    private final ClusterRequestSender requestSender;
    private final NodeRegistry nodeRegistry;
    private final int interval;
    private ScheduledFuture<?> schedule;

    public SyncTask(final ClusterRequestSender requestSender, final NodeRegistry nodeRegistry, final int interval) {
        this.requestSender = requestSender;
        this.nodeRegistry = nodeRegistry;
        this.interval = interval;
    }

    /**
     * Starts the periodic sync; the function replicates the data to the node it is given.
     */
    public synchronized void start(final Function<String, ListenableFuture<Void>> sync) {
        // The first round waits one full interval. A slow round pushes later rounds back rather
        // than overlapping them, because the delay counts from its end. If a round throws, the
        // executor runs no further rounds.
        schedule = scheduler.scheduleWithFixedDelay(() -> {
            for (final String nodeId : nodeRegistry.getNodeIds()) {
                if (!nodeId.equals(requestSender.getLocalNodeId())) {
                    // The node list is read again each round, and the local node is skipped by
                    // comparing ids.
                    track(nodeId, sync.apply(nodeId));
                }
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (schedule != null) {
            // cancel(false) lets a round already running finish but starts no more rounds.
            schedule.cancel(false);
        }
    }

    protected void track(final String nodeId, final ListenableFuture<Void> sync) {
        Futures.addCallback(sync, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
            }

            @Override
            public void onFailure(final Throwable t) {
                log.debug("Periodic cluster sync to node {} failed: {}", nodeId, String.valueOf(t));
            }
        }, MoreExecutors.directExecutor());
    }
}
