package dashboard.metrics;

import com.google.common.util.concurrent.ListenableFuture;

// T is the type of the collected result.
public interface MetricCollector<T> {

    ListenableFuture<T> collect();

}
