/*
 * Checks how MetricsMergeCallback folds one node's answer of dropped-message metrics (a
 * DroppedMetricMaps of client and group entries) into two shared concurrent maps, and how it
 * completes or fails the future it is given. Every call of merge() builds a new callback over the
 * same two field maps, so the answers of one test add up in them. The tests cover summing and
 * min/max, answers without data, many threads merging at once, and a node failure reaching the
 * future.
 */
package webinterface.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.SettableFuture;

import dropped.ClientDroppedMetrics;
import dropped.DroppedMetricMaps;
import dropped.GroupDroppedMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class MetricsMergeCallbackTest {

    /**
     * Shared by every merge of a test; JUnit makes a new test instance for each test method, so
     * each test starts with both maps empty.
     */
    private final ConcurrentHashMap<String, ClientDroppedMetrics> clients = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, GroupDroppedMetrics> groups = new ConcurrentHashMap<>();

    @Test
    public void nodesAreMergedBySummingCountersAndKeepingTheExtremes() throws Exception {
        // Appears only in the first answer, so the assertSame below expects the callback to store
        // this very object when no earlier entry exists for "b".
        final ClientDroppedMetrics onlyOnFirst = client(1, 7, 7, 7);
        merge(new DroppedMetricMaps(ImmutableMap.of("a", client(2, 40, 30, 10), "b", onlyOnFirst),
                ImmutableMap.of("g", group(1, 2, 40, 30, 10))));
        // Worked sums: client a gets amount 2+1=3, size 40+5=45, max of 30 and 5 is 30, min of 10
        // and 5 is 5; group g gets client count 1+2=3, amount 2+3=5, size 40+60=100, max 30, min
        // 4.
        merge(new DroppedMetricMaps(ImmutableMap.of("a", client(1, 5, 5, 5)), ImmutableMap.of("g", group(2, 3, 60, 25, 4))));

        final ClientDroppedMetrics a = clients.get("a");
        assertEquals(3, a.getTotalAmount());
        assertEquals(45, a.getTotalSize());
        assertEquals(30, a.getMaxMessageSize());
        assertEquals(5, a.getMinMessageSize());
        // The helper sets every QoS and task counter to the amount, so each of them must also come
        // out as 2+1=3.
        assertEquals(3, a.getReconnectQos1Amount());
        assertEquals(3, a.getTaskQos1Amount());
        assertEquals(3, a.getReconnectQos2Amount());
        assertEquals(3, a.getTaskQos2Amount());
        assertEquals(3, a.getTaskTotalAmount());
        assertSame(onlyOnFirst, clients.get("b"));

        final GroupDroppedMetrics g = groups.get("g");
        assertEquals(3, g.getClientCount());
        assertEquals(5, g.getAmount());
        assertEquals(100, g.getTotalSize());
        assertEquals(30, g.getMaxMessageSize());
        assertEquals(4, g.getMinMessageSize());

        // A skipped (older) node answers nothing: the merge completes and changes nothing.
        merge(null);
        // An answer whose two maps are null must be handled like no answer at all, and a's total
        // still being 3 shows that neither call reset or added to it.
        merge(new DroppedMetricMaps(null, null));
        assertEquals(3, clients.get("a").getTotalAmount());
    }

    @Test
    public void nodesAnsweringAtOnceOnDifferentThreadsLoseNoCounts() throws Exception {
        // Holds all four threads until they are started, so that their merges overlap as much as
        // possible.
        final CountDownLatch start = new CountDownLatch(1);
        final List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            final Thread thread = new Thread(() -> {
                try {
                    start.await();
                    for (int i = 0; i < 20000; i++) {
                        // Each merge adds 1 to a and to g, so 4 threads times 20000 merges must
                        // give 80000; a lost read-modify-write would leave less.
                        merge(new DroppedMetricMaps(ImmutableMap.of("a", client(1, 1, 1, 1)), ImmutableMap.of("g", group(1, 1, 1, 1, 1))));
                    }
                } catch (final Exception e) {
                    // An exception in a worker thread does not fail the test by itself, but the
                    // merges it skips would leave the totals below short.
                    throw new IllegalStateException(e);
                }
            });
            thread.start();
            threads.add(thread);
        }
        start.countDown();
        for (final Thread thread : threads) {
            // Joining every thread makes all merges visible to the assertions that follow.
            thread.join();
        }
        assertEquals(80000, clients.get("a").getTotalAmount());
        assertEquals(80000, groups.get("g").getAmount());
    }

    @Test
    public void aFailedNodeFailsItsFuture() throws Exception {
        final SettableFuture<Void> future = SettableFuture.create();
        final IllegalStateException failure = new IllegalStateException("node gone");
        // onFailure must fail the future with the same throwable, which get() then wraps in an
        // ExecutionException.
        new MetricsMergeCallback(future, clients, groups).onFailure(failure);
        try {
            future.get();
        } catch (final ExecutionException e) {
            assertSame(failure, e.getCause());
            return;
        }
        // Reached only when get() returned normally.
        throw new AssertionError("the future did not fail");
    }

    private void merge(final DroppedMetricMaps maps) throws Exception {
        final SettableFuture<Void> future = SettableFuture.create();
        new MetricsMergeCallback(future, clients, groups).onSuccess(maps);
        // The future must already be done when onSuccess returns, so the merge happens on the
        // calling thread; get() rethrows if it failed.
        assertTrue(future.isDone());
        future.get();
    }

    /** Every amount is the given amount, so that each counter's sum shows. */
    private static ClientDroppedMetrics client(final long amount, final long size, final long max, final long min) {
        final ClientDroppedMetrics metric = new ClientDroppedMetrics();
        metric.setTotalAmount(amount);
        metric.setReconnectQos1Amount(amount);
        metric.setTaskQos1Amount(amount);
        metric.setReconnectQos2Amount(amount);
        metric.setTaskQos2Amount(amount);
        metric.setTaskTotalAmount(amount);
        metric.setTotalSize(size);
        metric.setMaxMessageSize(max);
        metric.setMinMessageSize(min);
        return metric;
    }

    /**
     * Client count and amount are separate parameters, so that the sum of each shows on its own.
     */
    private static GroupDroppedMetrics group(final long clientCount, final long amount, final long size, final long max, final long min) {
        final GroupDroppedMetrics metric = new GroupDroppedMetrics();
        metric.setClientCount(clientCount);
        metric.setAmount(amount);
        metric.setTotalSize(size);
        metric.setMaxMessageSize(max);
        metric.setMinMessageSize(min);
        return metric;
    }
}
