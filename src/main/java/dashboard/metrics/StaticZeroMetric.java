/*
 * Reports 0 on every call through an already-completed future, reading no metric source.
 */
package dashboard.metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import component.Component2;

@Component2
public class StaticZeroMetric implements MetricCollector<Integer> {

    @Override
    public ListenableFuture<Integer> collect() {
        return Futures.immediateFuture(0);
    }
}
