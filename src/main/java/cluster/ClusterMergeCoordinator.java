package cluster;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.spi.annotations.NotNull;

import config.ConfigReader;

import executors.CallbackExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ClassResponseMapper;

import staterequests.StateEntry;
import staterequests.StateRequest;

import transport.ClusterRequestSender;

/**
 * Takes this node through a merge after a partition of the cluster has healed: the node is
 * MERGING and tells the others so, waits until every running node has replicated its data to it
 * ({@link ClusterJoinProcess}), then is RUNNING again and tells the others. The merge listeners are
 * told of the start and the end.
 */
@Singleton
public class ClusterMergeCoordinator {

    static final Logger logger = LoggerFactory.getLogger(ClusterMergeCoordinator.class);

    final ClusterNodeTracker clusterNodes;
    final ClusterRequestSender requestSender;
    final ConfigReader configReader;
    final ScheduledExecutorService scheduler;
    final Executor callbackExecutor;
    final MergeListener mergeStartListener;
    final MergeListener mergeEndListener;

    private final List<MergeListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean merging = new AtomicBoolean();

    @Inject
    ClusterMergeCoordinator(final ClusterNodeTracker clusterNodes, final ClusterRequestSender requestSender, final ConfigReader configReader,
                            @CallbackExecutor final ListeningExecutorService callbackExecutor) {
        this.clusterNodes = clusterNodes;
        this.requestSender = requestSender;
        this.configReader = configReader;
        this.callbackExecutor = callbackExecutor;
        this.scheduler = Executors.newScheduledThreadPool(configReader.getInt("cluster.thread-pool.scheduled.size"),
                new ThreadFactoryBuilder().setNameFormat("cluster-merge-%d").setDaemon(true).build());
        mergeStartListener = new MergeListener() {
            @Override
            public void mergeStarted(@NotNull final String nodeId) {
                listeners.forEach(listener -> listener.mergeStarted(nodeId));
            }

            @Override
            public void mergeFinished(@NotNull final String nodeId) {
                listeners.forEach(listener -> listener.mergeFinished(nodeId));
            }
        };
        mergeEndListener = mergeStartListener;
    }

    public void addMergeListener(@NotNull final MergeListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the merge unless one is running.
     *
     * @return the future of the merge, set when it is done; null when a merge was running already
     */
    public ListenableFuture<Void> merge() {
        if (!merging.compareAndSet(false, true)) {
            return null;
        }
        final MergeCallback callback = new MergeCallback(this);
        callback.resultFuture.addListener(() -> merging.set(false), MoreExecutors.directExecutor());
        Futures.addCallback(Futures.<Void>immediateFuture(null), new MergeStartCallback(callback), callbackExecutor);
        return callback.resultFuture;
    }

    ListenableFuture<Void> announceMerge() {
        return broadcastState(ClusterState.MERGING);
    }

    /**
     * Tells every other node the state of this node; done when all have taken it in.
     */
    ListenableFuture<Void> broadcastState(@NotNull final ClusterState state) {
        final StateRequest request = new StateRequest(ImmutableList.of(new StateEntry(requestSender.getLocalNodeId(), state)));
        return requestSender.broadcastRequest(request, Void.class, new ClassResponseMapper<>(Void.class), false, (nodeId, answer) -> {
        });
    }

    void finishMerge(@NotNull final String nodeId) {
        logger.debug("Cluster node {} finished merging.", nodeId);
    }

    /**
     * The merge of this node, and its outcome.
     */
    static class MergeCallback {

        final ClusterMergeCoordinator owner;
        final SettableFuture<Void> resultFuture = SettableFuture.create();

        MergeCallback(final ClusterMergeCoordinator owner) {
            this.owner = owner;
        }
    }
}
