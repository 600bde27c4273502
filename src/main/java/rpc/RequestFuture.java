/*
 * Wraps one node's pending answer so a caller can either map the raw result with a function or
 * route it to a ResponseCallback that turns success or failure into a result future of its own.
 * Both routes run on the direct executor unless one is passed in.
 */
package rpc;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import responses.ResponseCallback;
import transport.UnknownNodeException;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

/**
 * The pending answer of one node to one request.
 */
public class RequestFuture<T> {

    private final String nodeId;
    private final ListenableFuture<T> response;

    public RequestFuture(final String nodeId, final ListenableFuture<T> response) {
        this.nodeId = nodeId;
        this.response = response;
    }

    public ListenableFuture<T> getResponse() {
        return response;
    }

    public <R> ListenableFuture<R> transform(final Function<? super T, ? extends R> mapper) {
        return transform(mapper, MoreExecutors.directExecutor());
    }

    /**
     * A failed response passes its failure straight through to the returned future; the mapper
     * runs only on success.
     */
    public <R> ListenableFuture<R> transform(final Function<? super T, ? extends R> mapper, final Executor executor) {
        return Futures.transform(response, mapper, executor);
    }

    public <R> ListenableFuture<R> transformOn(final Function<? super T, ? extends R> mapper, final Executor executor) {
        return transform(mapper, executor);
    }

    public <R> ListenableFuture<R> onResponse(final ResponseCallback<R, ?> callback) {
        return handleOn(callback, MoreExecutors.directExecutor());
    }

    public <R> ListenableFuture<R> handle(final ResponseCallback<R, ?> callback) {
        return handleOn(callback, MoreExecutors.directExecutor());
    }

    /**
     * Hands the answer (of the callback's result type), or the kind of failure, to the callback
     * on the executor. The returned future is the callback's result future.
     */
    @SuppressWarnings("unchecked")
    public <R> ListenableFuture<R> handleOn(final ResponseCallback<R, ?> callback, final Executor executor) {
        final SettableFuture<R> result = SettableFuture.create();
        // Binding before the listener is registered matters: an already-completed response fires
        // the listener at once, and the handler needs nodeId and the result future set by then.
        callback.bind(nodeId, result);
        Futures.addCallback(response, new FutureCallback<T>() {
            @Override
            public void onSuccess(final T answer) {
                try {
                    // Anything the handler throws fails the result future instead of escaping the
                    // listener and leaving that future pending.
                    callback.onResponse((R) answer);
                } catch (final Throwable t) {
                    result.setException(t);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                try {
                    // Only UnknownNodeException and TimeoutException get handlers of their own;
                    // every other failure, cancellation included, goes to onError.
                    if (t instanceof UnknownNodeException) {
                        callback.onNodeUnknown();
                    } else if (t instanceof TimeoutException) {
                        callback.onTimeout();
                    } else {
                        callback.onError(t);
                    }
                } catch (final Throwable e) {
                    result.setException(e);
                }
            }
        }, executor);
        return result;
    }
}
