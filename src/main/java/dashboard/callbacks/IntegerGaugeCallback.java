package dashboard.callbacks;

import com.codahale.metrics.Gauge;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import javax.annotation.Nullable;

/**
 * Completes the future with the gauge's value as an int; a metric the broker does not have counts
 * as 0.
 */
public class IntegerGaugeCallback implements FutureCallback<Gauge<Number>> {

    private final SettableFuture<Integer> future;

    public IntegerGaugeCallback(final SettableFuture<Integer> future) {
        this.future = future;
    }

    @Override
    public void onSuccess(@Nullable final Gauge<Number> gauge) {
        future.set(gauge != null ? gauge.getValue().intValue() : 0);
    }

    @Override
    public void onFailure(final Throwable t) {
        future.setException(t);
    }
}
