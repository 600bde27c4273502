/*
 * Extends the periodic sync so that each ping also updates a counter of outstanding requests. The
 * counter goes up when a ping future is handed over and goes down once that future completes,
 * whether it succeeds or fails.
 */
package writer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import counters.RequestCounter;

import nodes.NodeRegistry;

import transport.ClusterRequestSender;

/**
 * The periodic ping of the other nodes; the request counter counts the pings not yet answered.
 */
public class PingSyncTask extends SyncTask {

    private final RequestCounter requestCounter;

    public PingSyncTask(final ClusterRequestSender requestSender, final NodeRegistry nodeRegistry, final int interval,
                        final RequestCounter requestCounter) {
        super(requestSender, nodeRegistry, interval);
        this.requestCounter = requestCounter;
    }

    @Override
    protected void track(final String nodeId, final ListenableFuture<Void> sync) {
        requestCounter.requestSent();
        // directExecutor runs requestDone on the thread that completes the future, or at once if
        // the future is already done.
        sync.addListener(requestCounter::requestDone, MoreExecutors.directExecutor());
        super.track(nodeId, sync);
    }
}
