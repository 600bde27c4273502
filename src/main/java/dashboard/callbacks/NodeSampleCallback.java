package dashboard.callbacks;

import com.codahale.metrics.Counter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import dashboard.model.NodeSample;

import javax.annotation.Nullable;

/**
 * Completes the future with the counter's count taken now; a metric the broker does not have
 * counts as 0.
 */
public class NodeSampleCallback implements FutureCallback<Counter> {

    private final SettableFuture<NodeSample> future;

    public NodeSampleCallback(final SettableFuture<NodeSample> future) {
        this.future = future;
    }

    @Override
    public void onSuccess(@Nullable final Counter counter) {
        future.set(new NodeSample(System.currentTimeMillis(), counter != null ? counter.getCount() : 0));
    }

    @Override
    public void onFailure(final Throwable t) {
        future.setException(t);
    }
}
