package responses;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Handles the outcome of one request of type Q sent to one node; completes resultFuture.
 */
public abstract class ResponseCallback<R, Q> {

    protected SettableFuture<R> resultFuture;
    protected String nodeId;

    /** Called by the request future before any of the handlers below. */
    public void bind(final String nodeId, final SettableFuture<R> resultFuture) {
        this.nodeId = nodeId;
        this.resultFuture = resultFuture;
    }

    public abstract void onResponse(R response);

    public abstract void onNodeUnavailable();

    public abstract void onNodeUnknown();

    public abstract void onNodeShutDown();

    public abstract void onError(Throwable throwable);

    public abstract void onBusy();

    public abstract void onTimeout();
}
