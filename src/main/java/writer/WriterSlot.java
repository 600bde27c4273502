package writer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;

import persistence.store.BucketHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One slot of the {@link SingleWriterService}: the tasks of one kind of store. The buckets are
 * divided among as many lanes as the service has threads (bucket b belongs to lane b % lanes), and
 * a lane runs one task at a time, so the tasks of one bucket never run concurrently and run in
 * the order they were submitted.
 */
public class WriterSlot {

    private final SingleWriterService writerService;
    private final int bucketCount;
    private final Lane[] lanes;
    private final AtomicLong taskCount = new AtomicLong();
    private final AtomicInteger nextLane = new AtomicInteger();

    public WriterSlot(final SingleWriterService writerService) {
        this.writerService = writerService;
        this.bucketCount = writerService.getBucketCount();
        lanes = new Lane[Math.max(1, Math.min(writerService.getThreadPoolSize(), bucketCount))];
        for (int lane = 0; lane < lanes.length; lane++) {
            final ImmutableList.Builder<Integer> buckets = ImmutableList.builder();
            for (int bucket = lane; bucket < bucketCount; bucket += lanes.length) {
                buckets.add(bucket);
            }
            lanes[lane] = new Lane(buckets.build());
        }
    }

    /**
     * The number of tasks submitted to this slot and not yet run.
     */
    public AtomicLong getTaskCount() {
        return taskCount;
    }

    /**
     * Runs the next task of a lane that no other worker is running, if there is one.
     */
    public void execute() {
        final int start = Math.abs(nextLane.getAndIncrement() % lanes.length);
        for (int i = 0; i < lanes.length; i++) {
            final Lane lane = lanes[(start + i) % lanes.length];
            if (lane.tasks.isEmpty() || !lane.lock.tryLock()) {
                continue;
            }
            final Runnable completion;
            try {
                final PendingTask<?> task = lane.tasks.poll();
                if (task == null) {
                    continue;
                }
                taskCount.decrementAndGet();
                writerService.getTotalTasks().decrementAndGet();
                writerService.completeTask();
                completion = task.run();
            } finally {
                lane.lock.unlock();
            }
            // The future completes outside the lane, so its callbacks may submit to it again.
            completion.run();
            return;
        }
    }

    /**
     * Runs the task on the bucket of the client id; its bucket argument is that bucket.
     */
    public <T> ListenableFuture<T> submit(@NotNull final String clientId, @NotNull final SingleWriterService.WeightedTask<T> task) {
        return submitToBucket(BucketHasher.bucketIndex(clientId, bucketCount), task);
    }

    /**
     * Runs the task once in each lane; its bucket argument is the lane's index and its content the
     * lane's buckets.
     */
    public <T> List<ListenableFuture<T>> submitAll(@NotNull final SingleWriterService.WeightedTask<T> task) {
        final List<ListenableFuture<T>> futures = new ArrayList<>(lanes.length);
        for (int lane = 0; lane < lanes.length; lane++) {
            futures.add(enqueue(lanes[lane], lane, task));
        }
        return futures;
    }

    public <T> ListenableFuture<T> submitToBucket(final int bucket, @NotNull final SingleWriterService.WeightedTask<T> task) {
        return enqueue(lanes[bucket % lanes.length], bucket, task);
    }

    private <T> ListenableFuture<T> enqueue(final Lane lane, final int bucket, final SingleWriterService.WeightedTask<T> task) {
        final PendingTask<T> pending = new PendingTask<>(task, bucket, lane.buckets, bucketCount);
        lane.tasks.add(pending);
        taskCount.incrementAndGet();
        writerService.getTotalTasks().incrementAndGet();
        writerService.submitTask();
        return pending.future;
    }

    private static class Lane {
        private final ImmutableList<Integer> buckets;
        private final Queue<PendingTask<?>> tasks = new ConcurrentLinkedQueue<>();
        private final ReentrantLock lock = new ReentrantLock();

        private Lane(final ImmutableList<Integer> buckets) {
            this.buckets = buckets;
        }
    }

    private static class PendingTask<T> {
        private final SingleWriterService.WeightedTask<T> task;
        private final int bucket;
        private final ImmutableList<Integer> buckets;
        private final int bucketCount;
        private final SettableFuture<T> future = SettableFuture.create();

        private PendingTask(final SingleWriterService.WeightedTask<T> task, final int bucket, final ImmutableList<Integer> buckets,
                            final int bucketCount) {
            this.task = task;
            this.bucket = bucket;
            this.buckets = buckets;
            this.bucketCount = bucketCount;
        }

        /**
         * Computes the result; the returned step hands it to the future.
         */
        private Runnable run() {
            try {
                final T result = task.compute(bucket, buckets, bucketCount);
                return () -> future.set(result);
            } catch (final Throwable t) {
                return () -> future.setException(t);
            }
        }
    }
}
