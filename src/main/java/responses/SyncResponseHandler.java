package responses;

import cluster.ClusterMessenger;

import java.util.concurrent.TimeoutException;

import writer.Client;

/**
 * Completes a sync of the messenger once the node has applied the data. A node that has left
 * or is shutting down needs the data no more, so the sync is done; any other failure fails it.
 */
public abstract class SyncResponseHandler<Q> extends ResponseCallback<Void, Q> {

    protected final ClusterMessenger messenger;
    protected final Client filter;

    protected SyncResponseHandler(final ClusterMessenger messenger, final Client filter) {
        this.messenger = messenger;
        this.filter = filter;
    }

    @Override
    public void onResponse(final Void response) {
        resultFuture.set(null);
    }

    @Override
    public void onNodeUnavailable() {
        resultFuture.set(null);
    }

    @Override
    public void onNodeUnknown() {
        resultFuture.set(null);
    }

    @Override
    public void onNodeShutDown() {
        resultFuture.set(null);
    }

    @Override
    public void onError(final Throwable throwable) {
        resultFuture.setException(throwable);
    }

    @Override
    public void onBusy() {
        resultFuture.setException(new IllegalStateException("Cluster node " + nodeId + " is busy"));
    }

    @Override
    public void onTimeout() {
        resultFuture.setException(new TimeoutException("Sync to cluster node " + nodeId + " timed out"));
    }
}
