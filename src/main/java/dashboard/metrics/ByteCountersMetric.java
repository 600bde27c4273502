/*
 * Gathers four byte counters from the asynchronous metric service and returns them together in one
 * ByteCounters object: current and total bytes read, and current and total bytes written. collect
 * fans out one gauge lookup per counter. Each lookup goes through a GaugeCallback that stores the
 * value in its own AtomicLong and completes a per-counter future. Once all four futures succeed,
 * the counters are copied into the shared statistics object. A single failed lookup fails the
 * whole result.
 */
package dashboard.metrics;

import com.codahale.metrics.Gauge;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.metrics.HiveMQMetrics;
import com.hivemq.spi.services.AsyncMetricService;

import component.Component2;

import dashboard.model.ByteCounters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.inject.Inject;

@Component2
public class ByteCountersMetric implements MetricCollector<ByteCounters> {

    private final AsyncMetricService metricService;
    /**
     * One instance is reused and overwritten on every collect, so each returned future carries the
     * same object.
     */
    private final ByteCounters statistics;

    /**
     * Each counter is filled by its GaugeCallback before the combined future completes, and is
     * read only after that.
     */
    private final AtomicLong bytesReadTotal;
    private final AtomicLong bytesWriteTotal;
    private final AtomicLong bytesReadCurrent;
    private final AtomicLong bytesWriteCurrent;

    @Inject
    public ByteCountersMetric(AsyncMetricService metricService) {
        this.metricService = metricService;

        this.bytesReadTotal = new AtomicLong();
        this.bytesWriteTotal = new AtomicLong();
        this.bytesReadCurrent = new AtomicLong();
        this.bytesWriteCurrent = new AtomicLong();

        this.statistics = new ByteCounters();
    }

    @Override
    public ListenableFuture<ByteCounters> collect() {

        // allAsList succeeds only when all four per-counter futures succeed; if any one of them
        // fails, it fails too.
        final ListenableFuture<List<Void>> byteFutures = collectAll();
        final SettableFuture<ByteCounters> result = SettableFuture.create();

        Futures.addCallback(
                byteFutures,
                new FutureCallback<List<Void>>() {
                    @Override
                    public void onSuccess(@Nullable final List<Void> values) {
                        // By this point every GaugeCallback has stored its value, so each counter
                        // holds a number already written by its callback.
                        statistics.setBytesReadCurrent(bytesReadCurrent.get());
                        statistics.setBytesWriteCurrent(bytesWriteCurrent.get());
                        statistics.setBytesReadTotal(bytesReadTotal.get());
                        statistics.setBytesWriteTotal(bytesWriteTotal.get());

                        result.set(statistics);

                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        // Passes the lookup failure on to the caller; the shared statistics object
                        // is left as it was.
                        result.setException(t);
                    }
                });
        return result;
    }

    @NotNull
    private ListenableFuture<List<Void>> collectAll() {

        // The order of these calls does not matter: each future writes only its own counter, and
        // only completion is awaited.
        final List<ListenableFuture<Void>> allFutures = new ArrayList<>();

        allFutures.add(collectBytesReadCurrent());
        allFutures.add(collectBytesWriteCurrent());
        allFutures.add(collectBytesReadTotal());
        allFutures.add(collectBytesWriteTotal());

        return Futures.allAsList(allFutures);
    }

    private ListenableFuture<Void> collectBytesReadCurrent() {

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(
                metricService.getHiveMQMetric(HiveMQMetrics.BYTES_READ_CURRENT),
                new GaugeCallback(future, bytesReadCurrent));

        return future;
    }

    private ListenableFuture<Void> collectBytesReadTotal() {

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(
                metricService.getHiveMQMetric(HiveMQMetrics.BYTES_READ_TOTAL),
                new GaugeCallback(future, bytesReadTotal));

        return future;
    }

    private ListenableFuture<Void> collectBytesWriteCurrent() {

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(
                metricService.getHiveMQMetric(HiveMQMetrics.BYTES_WRITE_CURRENT),
                new GaugeCallback(future, bytesWriteCurrent));

        return future;
    }

    private ListenableFuture<Void> collectBytesWriteTotal() {

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(
                metricService.getHiveMQMetric(HiveMQMetrics.BYTES_WRITE_TOTAL),
                new GaugeCallback(future, bytesWriteTotal));

        return future;
    }

    /**
     * Bridges one gauge lookup to a Void future: the gauge value goes into the given counter, and
     * then the future completes.
     */
    private class GaugeCallback implements FutureCallback<Gauge<Number>> {

        private final AtomicLong counter;
        private final SettableFuture<Void> future;

        public GaugeCallback (final SettableFuture<Void> future, final AtomicLong counter) {
            this.future = future;
            this.counter = counter;
        }

        @Override
        public void onSuccess(@Nullable final Gauge<Number> gauge) {

            if (gauge != null) {
                // Truncates to long via longValue; e.g. a gauge value of 1024.9 stores 1024.
                counter.set(gauge.getValue().longValue());
            } else {
                // A missing gauge counts as 0 and still completes normally, so it does not fail
                // the combined result.
                counter.set(0);
            }
            future.set(null);
        }

        @Override
        public void onFailure(final Throwable t) {
            // Zeroes the counter and then fails the future, which in turn fails allAsList and the
            // result of collect.
            counter.set(0);
            future.setException(t);
        }
    }
}
