/*
 * Translates each outcome of a response callback into the inherited resultFuture, using the
 * inherited nodeId in error messages. A response is passed through unchanged and an error is
 * passed through as thrown. A node that is unavailable, shutting down or busy gives an
 * IllegalStateException, an unknown node gives an UnknownNodeException, and a timeout gives a
 * TimeoutException.
 */
package handlers;

import context.ClientContextRequest;

import responses.ResponseCallback;

import transport.UnknownNodeException;

import java.util.concurrent.TimeoutException;

/**
 * Hands the context a node answered to a {@link ClientContextRequest} on as the result; every
 * kind of failure fails the result.
 */
public class ContextResponseHandler<T> extends ResponseCallback<T, ClientContextRequest<T>> {

    @Override
    public void onResponse(final T response) {
        // The response is passed on unchanged, so a null response completes the result with null.
        resultFuture.set(response);
    }

    @Override
    public void onNodeUnavailable() {
        resultFuture.setException(new IllegalStateException("Cluster node " + nodeId + " is unavailable"));
    }

    @Override
    public void onNodeUnknown() {
        resultFuture.setException(new UnknownNodeException(nodeId));
    }

    @Override
    public void onNodeShutDown() {
        resultFuture.setException(new IllegalStateException("Cluster node " + nodeId + " is shutting down"));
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
        resultFuture.setException(new TimeoutException("Context request to cluster node " + nodeId + " timed out"));
    }
}
