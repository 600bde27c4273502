package writer;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

/**
 * A kind of data that the cluster replicates, with the task that replicates it periodically.
 */
public abstract class SyncSource {

    private SyncTask task;

    /**
     * Runs the task from now on, in place of the one before.
     */
    public synchronized void schedule(@NotNull final SyncTask task) {
        if (this.task != null) {
            this.task.stop();
        }
        this.task = task;
        task.start(this::sync);
    }

    /**
     * Replicates all of the data to the node.
     */
    protected abstract ListenableFuture<Void> sync(@NotNull String nodeId);
}
