/*
 * Checks SingleWriterService's client session WriterSlot with 8 buckets and 4 lanes of work. The
 * first test submits tasks to single buckets, to all lanes and by key, checks the order and
 * exclusion of tasks within a lane, error passing, and the task gauges registerMetrics adds. The
 * second test, with one worker thread, submits each next task just as the previous one finishes
 * and requires every one of them to run. Tasks come from the task() adapter, which lets lambdas
 * throw checked exceptions.
 */
package writer;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.metrics.HiveMQMetrics;

import config.ConfigReader;

import metrics.WriterMetrics;

import org.junit.Test;

import persistence.store.BucketHasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SingleWriterServiceTest {

    private final MetricRegistry registry = new MetricRegistry();
    /**
     * Eight buckets over a pool of four threads; a new service for each test method.
     */
    private final SingleWriterService service = new SingleWriterService(new ConfigReader(ImmutableMap.of(
            "persistence.bucket.count", "8", "single_writer.thread_pool_size", "4")), registry, new WriterMetrics(registry), () -> "A");

    @Test
    public void tasks_run_by_bucket_one_at_a_time_in_order_and_the_gauges_count_them() throws Exception {
        service.registerMetrics();
        final WriterSlot slot = service.getClientSessionSlot();

        final List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger running = new AtomicInteger();
        final List<ListenableFuture<Integer>> futures = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            final int n = i;
            // Even tasks go to bucket 3 and odd ones to bucket 7; with lanes picked by bucket mod
            // 4, as lane 1 holding 1 and 5 shows, both buckets share lane 3, so no two of these
            // 200 tasks may run at once.
            futures.add(slot.submitToBucket(i % 2 == 0 ? 3 : 7, task((bucket, buckets) -> {
                assertEquals("one task of a lane at a time", 1, running.incrementAndGet());
                order.add(n);
                running.decrementAndGet();
                return bucket;
            })));
        }
        // allAsList keeps submission order, so entry i is the bucket task i ran on.
        final List<Integer> buckets = Futures.allAsList(futures).get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 200; i++) {
            assertEquals(i % 2 == 0 ? 3 : 7, (int) buckets.get(i));
            // The order list shows that the tasks ran in the order they were submitted.
            assertEquals("submitted order", i, (int) order.get(i));
        }

        // submitAll gives one future per lane, and each task receives the list of its lane's
        // buckets, together covering all eight.
        final List<ImmutableList<Integer>> lanes = Futures.allAsList(slot.submitAll(task((bucket, content) -> content))).get(10, TimeUnit.SECONDS);
        assertEquals(4, lanes.size());
        assertEquals(ImmutableList.of(1, 5), lanes.get(1));
        final TreeSet<Integer> all = new TreeSet<>();
        lanes.forEach(all::addAll);
        assertEquals(ImmutableList.of(0, 1, 2, 3, 4, 5, 6, 7), ImmutableList.copyOf(all));
        // A submit by key must run on the bucket BucketHasher picks for that key out of 8.
        assertEquals(BucketHasher.bucketIndex("client", 8), (int) slot.submit("client", task((bucket, content) -> bucket)).get(10, TimeUnit.SECONDS));

        try {
            // The adapter rethrows runtime exceptions unchanged, so the cause must be this
            // IllegalStateException itself.
            slot.submit("client", task((bucket, content) -> {
                throw new IllegalStateException("broken store");
            })).get(10, TimeUnit.SECONDS);
            fail();
        } catch (final ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }

        final CountDownLatch release = new CountDownLatch(1);
        // Buckets 0 and 4 share lane 0, so the second task must wait while the first blocks on the
        // latch; the sleep gives the first time to start.
        final ListenableFuture<Boolean> blocking = slot.submitToBucket(0, task((bucket, content) -> release.await(10, TimeUnit.SECONDS)));
        final ListenableFuture<Object> waiting = slot.submitToBucket(4, task((bucket, content) -> null));
        final Gauge<?> sessionTasks = registry.getGauges().get(HiveMQMetrics.SINGLE_WRITER_CLIENT_SESSION_TASKS.name());
        final Gauge<?> totalTasks = registry.getGauges().get(HiveMQMetrics.SINGLE_WRITER_TOTAL_TASKS.name());
        Thread.sleep(100);
        assertEquals("the task behind the running one in its lane waits", 1L, sessionTasks.getValue());
        assertEquals(1L, totalTasks.getValue());
        assertEquals(0L, registry.getGauges().get(HiveMQMetrics.SINGLE_WRITER_RETAINED_MESSAGE_TASKS.name()).getValue());
        release.countDown();
        waiting.get(10, TimeUnit.SECONDS);
        blocking.get(10, TimeUnit.SECONDS);
        // With both tasks done, the client session gauge is back to 0.
        assertEquals(0L, sessionTasks.getValue());
        // registerMetrics must have added ten gauges under the broker.single-writer. prefix.
        assertEquals(10, registry.getGauges().keySet().stream().filter(name -> name.startsWith("broker.single-writer.")).count());
    }

    @Test
    public void a_task_submitted_while_the_only_worker_checks_whether_to_leave_is_run() throws Exception {
        final MetricRegistry metrics = new MetricRegistry();
        // A pool of one thread, so one worker handles every task and its decision to leave races
        // with each new submit.
        final WriterSlot slot = new SingleWriterService(new ConfigReader(ImmutableMap.of("persistence.bucket.count", "8",
                "single_writer.thread_pool_size", "1")), metrics, new WriterMetrics(metrics), () -> "A").getClientSessionSlot();
        // Each task is submitted as soon as the one before is done, when the worker is about to check its exit.
        for (final long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            final ListenableFuture<Integer> done = slot.submitToBucket(0, task((bucket, content) -> bucket));
            final long submitted = System.nanoTime();
            // Spins instead of calling get(), so the next submit follows the end of the task as
            // closely as possible; a task that is never run fails once 2 seconds pass.
            while (!done.isDone()) {
                assertTrue("the task is run", System.nanoTime() - submitted < TimeUnit.SECONDS.toNanos(2));
            }
        }
    }

    /**
     * Unlike the WeightedTask method, compute may throw checked exceptions, as release.await does.
     */
    private interface Body<T> {
        T compute(int bucket, ImmutableList<Integer> buckets) throws Exception;
    }

    /**
     * Drops the credits argument; checked exceptions are wrapped in IllegalStateException, while
     * runtime exceptions pass through as they are.
     */
    private static <T> SingleWriterService.WeightedTask<T> task(final Body<T> body) {
        return new SingleWriterService.WeightedTask<T>() {
            @Override
            public T compute(final int bucket, final ImmutableList<Integer> content, final int credits) {
                try {
                    return body.compute(bucket, content);
                } catch (final RuntimeException e) {
                    throw e;
                } catch (final Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
