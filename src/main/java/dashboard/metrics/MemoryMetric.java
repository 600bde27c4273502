/*
 * Reports used JVM heap from Runtime and exposes the maximum heap size.
 */
package dashboard.metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import component.Component2;

@Component2
public class MemoryMetric implements MetricCollector<Long> {

    private final Runtime runtime;

    public MemoryMetric() {
        this.runtime = Runtime.getRuntime();
    }

    @Override
    public ListenableFuture<Long> collect() {
        // Used = total − free; e.g. 512 MB allocated with 200 MB free gives 312 MB. Computed at
        // call time and returned already complete.
        return Futures.immediateFuture(runtime.totalMemory() - runtime.freeMemory());
    }

    public long getMaxMemory() {
        return runtime.maxMemory();
    }
}
