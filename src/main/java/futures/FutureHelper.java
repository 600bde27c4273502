package futures;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Helpers for listenable futures.
 */
public class FutureHelper {

    /** Runs the callback on the thread that completes the future. */
    public static <V> void addCallback(final ListenableFuture<V> future, final FutureCallback<? super V> callback) {
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
    }

    /** Completes when both futures have succeeded, fails with the first failure. */
    public static ListenableFuture<Void> chain(final ListenableFuture<?> first, final ListenableFuture<?> second) {
        return asVoid(Futures.allAsList(first, second));
    }

    /** Completes when all futures have succeeded, fails with the first failure. */
    public static ListenableFuture<Void> allOf(final ImmutableList<ListenableFuture<Void>> futures) {
        return asVoid(Futures.allAsList(futures));
    }

    /** Completes with null when the future succeeds, fails when it fails. */
    public static ListenableFuture<Void> asVoid(final ListenableFuture<?> future) {
        return Futures.transform(future, result -> null, MoreExecutors.directExecutor());
    }

    /**
     * Once every future has succeeded, hands each result to its callback, one after the other on
     * the executor, and then sets the result future to the results list the callbacks fill. The
     * first failure fails the result future.
     */
    @SuppressWarnings("unchecked")
    public static <T> void collectMapResults(final Map<ListenableFuture, Callback> futures, final List<T> results,
                                             final SettableFuture<List<T>> resultFuture, final ExecutorService executor) {
        Futures.addCallback(Futures.allAsList((Iterable<ListenableFuture<Object>>) (Iterable) futures.keySet()), new FutureCallback<List<Object>>() {
            @Override
            public void onSuccess(final List<Object> values) {
                try {
                    for (final Map.Entry<ListenableFuture, Callback> entry : futures.entrySet()) {
                        entry.getValue().onResult(Futures.getDone(entry.getKey()));
                    }
                    resultFuture.set(results);
                } catch (final Throwable t) {
                    resultFuture.setException(t);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                resultFuture.setException(t);
            }
        }, executor);
    }

    /**
     * Takes the result of one future.
     */
    public interface Callback<T> {

        void onResult(T result);
    }
}
