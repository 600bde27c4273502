package writer;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.hivemq.spi.metrics.HiveMQMetrics;

import util.ErrorLogger;
import util.HashUtil;

import config.InstanceIdentity;

import config.ConfigReader;

import metrics.WriterMetrics;

import component.Component;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

/**
 * Owns eight writer slots and a fixed thread pool. Work is not queued here: submitTask only counts
 * a pending task, and it starts a CreditWorker only while fewer than threadPoolSize workers are
 * counted as running.
 */
@Component
public class SingleWriterService {

    /**
     * Must equal the number of slot constants below. timerFor throws IllegalArgumentException for
     * any index it has no case for, so a new slot also needs a timer case there.
     */
    private static final int SLOT_COUNT = 8;

    private static final int RETAINED_MESSAGE_SLOT = 0;     // Retained message
    private static final int CLIENT_SESSION_SLOT   = 1;     // Client session
    private static final int SUBSCRIPTION_SLOT     = 2;     // Subscriptions
    private static final int QUEUED_MESSAGES_SLOT  = 3;     // Queued messages
    private static final int OUTGOING_FLOW_SLOT    = 4;     // Outgoing message flow logs
    private static final int REQUEST_EVENT_SLOT    = 5;     // Request and Event bus data
    private static final int ATTRIBUTE_SLOT        = 6;     // Client attributes
    private static final int CLIENT_GROUP_SLOT     = 7;     // Client groups

    private final int bucketCount;                          // Number of buckets per store
    private final int threadPoolSize;                       // Number of allocated Threads
    private final int creditsPerExecution;                  // Maximum credits per execution of a WeightedTask
    private final long gracePeriod;                          // Grace period for the stores after shutdown

    private final ConfigReader configReader;                        // Internal configuration

    /**
     * Package-private and non-final so tests can swap the executor. submitTask reads this field on
     * every call.
     */
    @VisibleForTesting
    ExecutorService executor;                               // Executor pool for single writer tasks

    private final AtomicLong pendingTasks = new AtomicLong(0);      // Number of pending tasks
    private final AtomicInteger runningThreads = new AtomicInteger(0); // Number of running threads
    private final AtomicLong totalTasks = new AtomicLong(0);        // Total number of tasks

    /**
     * Shared by all workers, so every pick hashes a distinct counter value.
     */
    private final AtomicLong selectionSeed = new AtomicLong(1000);    // Counter seeding the pseudo-random slot selection

    private final WriterSlot[] slots = new WriterSlot[SLOT_COUNT];  // The slots of the single writer

    private final MetricRegistry metricRegistry;
    private final WriterMetrics writerMetrics;

    @Inject
    public SingleWriterService(ConfigReader configReader, MetricRegistry metricRegistry, WriterMetrics writerMetrics, InstanceIdentity identity) {
        this.configReader = configReader;
        bucketCount = configReader.getInt("persistence" + "." + "bucket.count");
        threadPoolSize = configReader.getInt("single_writer" + "." + "thread_pool_size");
        creditsPerExecution = configReader.getInt("single_writer" + "." + "credits_per_execution");
        // Read as an int and then widened, so the grace period cannot exceed Integer.MAX_VALUE.
        gracePeriod = configReader.getInt("persistence" + "." + "shutdown.grace-period");

        this.metricRegistry = metricRegistry;
        // The %d is filled by a per-factory counter starting at 0, which gives names such as
        // "single-writer-0," followed by the instance id.
        final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("single-writer-%d," + identity.getNodeId()).build();
        // The pool has exactly threadPoolSize threads, the same cap that submitTask puts on
        // running workers. The wrapper registers executor metrics in the shared registry under a
        // name that carries the instance id.
        this.executor = new InstrumentedExecutorService(Executors.newFixedThreadPool(threadPoolSize, threadFactory), metricRegistry,
                "com.hivemq.single-writer-executor," + identity.getNodeId());

        this.writerMetrics = writerMetrics;

        // All slots exist before any worker or gauge can read them, so the getters never return
        // null.
        for (int m = 0; m < this.slots.length; m++) {
            slots[m] = new WriterSlot(this);
        }
    }


    /**
     * Registers all metrics
     */
    @PostConstruct
    public void registerMetrics() {
        // MetricRegistry.register throws IllegalArgumentException for a name that is already
        // taken, so this must run only once per registry.
        Map<String, Gauge<Long>> gauges = createMetricGauges();
        for (Map.Entry<String, Gauge<Long>> entry : gauges.entrySet()) {
            metricRegistry.register(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Increments the pending tasks counter and submits a credit worker, if there are threads available.
     */
    public void submitTask() {
        // Counted before the worker check, so workers that are already running see this task in
        // their exit condition even when no new worker is started.
        pendingTasks.incrementAndGet();

        // Reserves a worker seat atomically, and only below the cap, so a worker in its exit check
        // never counts a seat that is not taken. Example: with pool size 4 and 4 running, this
        // returns 4, which is not below 4, and the counter stays at 4.
        final int running = this.runningThreads.getAndUpdate(seats -> seats < threadPoolSize ? seats + 1 : seats);
        if (running < this.threadPoolSize) {
            executor.submit(new CreditWorker(this.pendingTasks, this.totalTasks, this.selectionSeed, this.runningThreads,
                    this.writerMetrics, this.slots));
        }
    }

    /**
     * Each gauge reads the live counter when it is polled, so the values are not snapshots.
     */
    public Map<String, Gauge<Long>> createMetricGauges() {

        final Map<String, Gauge<Long>> ret = Maps.newHashMap();

        ret.put(HiveMQMetrics.SINGLE_WRITER_RETAINED_MESSAGE_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getRetainedMessageSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_SUBSCRIPTION_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getSubscriptionSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_CLIENT_SESSION_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getClientSessionSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_QUEUED_MESSAGES_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getQueuedMessagesSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_OUTGOING_MESSAGE_FLOW_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getOutgoingFlowSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_REQUEST_EVENT_BUS_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getRequestEventSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_ATTRIBUTE_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getAttributeSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_CLIENT_GROUP_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getClientGroupSlot().getTaskCount().get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_TOTAL_TASKS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return totalTasks.get();
            }
        });

        ret.put(HiveMQMetrics.SINGLE_WRITER_RUNNING_THREADS.name(), new Gauge<Long>() {
            @Override
            public Long getValue() {
                // Widened to Long to fit Gauge<Long>. The value briefly includes seats reserved by
                // submitTask or released during a worker's loop check.
                return Long.valueOf(runningThreads.get());
            }
        });

        return ret;
    }

    /**
     * Reduces the counter of pending tasks by one.
     */
    public void completeTask() {
        // Workers exit once this count falls below the number of running workers.
        pendingTasks.decrementAndGet();
    }

    // Getters

    public WriterSlot getRetainedMessageSlot() {
        return slots[RETAINED_MESSAGE_SLOT];
    }

    public WriterSlot getClientSessionSlot() {
        return slots[CLIENT_SESSION_SLOT];
    }

    public WriterSlot getSubscriptionSlot() {
        return slots[SUBSCRIPTION_SLOT];
    }

    public WriterSlot getQueuedMessagesSlot() {
        return slots[QUEUED_MESSAGES_SLOT];
    }

    public WriterSlot getOutgoingFlowSlot() {
        return slots[OUTGOING_FLOW_SLOT];
    }

    public WriterSlot getRequestEventSlot() {
        return slots[REQUEST_EVENT_SLOT];
    }

    public WriterSlot getAttributeSlot() {
        return slots[ATTRIBUTE_SLOT];
    }

    public WriterSlot getClientGroupSlot() {
        return slots[CLIENT_GROUP_SLOT];
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public int getCreditsPerExecution() {
        return creditsPerExecution;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public AtomicLong getTotalTasks() {
        return totalTasks;
    }

    public AtomicLong getPendingTasks() {
        return pendingTasks;
    }

    public AtomicInteger getRunningThreads() {
        return runningThreads;
    }

    public ExecutorService getExecutor() {
        return executor;
    }


    /**
     * A task that is associated with a weight according to its complexity. Its computation is based on credits, which is
     * the amount of computation it can execute. The less credits, the faster the compute method of the task return.
     */
    public static abstract class WeightedTask<R> {

        private final int complexity;

        public WeightedTask() {
            this.complexity = 3;
        }

        /**
         * Constructs a weighted task. If none is set, the task is considered to have an average complexity
         * @param complexity The complexity of the task.
         */
        public WeightedTask(final int complexity) {
            // Only positive complexities are accepted. Zero or a negative value throws
            // IllegalArgumentException.
            Preconditions.checkArgument(complexity > 0, "Complexity must not be smaller than zero");

            this.complexity = complexity;
        }

        /**
         * Computes an result R, based on a bucket content.
         * @param bucket - The bucket to which the content belongs to.
         * @param content - The content provided to the task
         * @param bucketCount - The number of buckets of the store
         * @return The result of the computation.
         */
        public abstract R compute(int bucket, ImmutableList<Integer> content, int bucketCount);

        /**
         * @return The task complexity
         */
        public int getComplexity() {
            return complexity;
        }
    }

    /**
     * This class handle the credit based distribution of threads to the storage operations.
     *
     * The share of every slot is proportional to its number of tasks, with a minimum share per slot. On every
     * iteration a slot is picked pseudo-randomly according to these shares and executed.
     *
     */
    private static class CreditWorker implements Runnable {

        private final AtomicLong pendingCounter;
        private final AtomicLong totalCounter;
        private final AtomicLong seedCounter;
        private final AtomicInteger runningCounter;
        private final WriterMetrics writerMetrics;
        private final WriterSlot[] slotTasks;
        /**
         * Each worker has its own array while the counters are shared, so recomputing the shares
         * needs no locking.
         */
        final int[] slotShares;                               // The credit share of every slot w.r.t. the other slots
        /**
         * With eight slots, the minimums alone take 40 of the 100 points.
         */
        private final int MIN_SLOT_SHARE = 5;                 // The minimum credit share that a slot can have.

        /**
         * Constructs a credit worker.
         * @param pendingCounter The counter for pending tasks
         * @param totalCounter The counter for total tasks
         * @param seedCounter The counter used to seed the slot selection
         * @param runningCounter The counter for running threads
         * @param slotTasks The slots to compute
         */
        public CreditWorker(AtomicLong pendingCounter, AtomicLong totalCounter, AtomicLong seedCounter,
                            AtomicInteger runningCounter, WriterMetrics writerMetrics, WriterSlot[] slotTasks) {

            this.pendingCounter = pendingCounter;
            this.totalCounter = totalCounter;
            this.seedCounter = seedCounter;
            this.runningCounter = runningCounter;
            this.writerMetrics = writerMetrics;
            this.slotTasks = slotTasks;
            this.slotShares = new int[slotTasks.length];
        }

        @Override
        public void run() {
            try {
                // Exit (and deregister this worker) once there are fewer pending tasks than running workers.
                // The seat is given up before the pending count is read, so a task submitted in between
                // either is counted here or finds the seat free and starts a worker.
                dispatch:
                while (runningCounter.getAndDecrement() <= pendingCounter.get()) {

                    // Undoes the decrement from the loop condition, because this worker keeps
                    // running.
                    runningCounter.incrementAndGet();

                    // At the beginning, re-compute the slot shares: Each slot has the percentage as the filling of the pending queue
                    long totalTasks = this.totalCounter.get();

                    // Also prevents division by zero below. The continue goes straight back to the
                    // exit check without waiting.
                    if (totalTasks == 0) {                         // Continue if no slot has pending tasks
                        continue;
                    }

                    for (int m = 0; m < slotTasks.length; m++) {
                        // Integer percentage, computed in long before the cast. Example: 30 of 120
                        // tasks gives 25.
                        slotShares[m] = (int) (slotTasks[m].getTaskCount().get() * 100 / totalTasks);
                    }

                    // Next, we reassign percentages: No task should have a share below MIN_SLOT_SHARE

                    int takeOver = 0;

                    for (int m = 0; m < slotShares.length; m++) {              // Check if any task has a share less than MIN_SLOT_SHARE

                        if (slotShares[m] < MIN_SLOT_SHARE) {
                            slotShares[m] = MIN_SLOT_SHARE;
                        } else {
                            // Shares of exactly 5 are summed too, but only shares above 5 are
                            // reduced below.
                            takeOver += slotShares[m];                         // Also sum up the other values
                        }
                    }

                    // We need to bring the total back to 100, by reducing the percentages of the greater slots
                    int sum = 0;
                    int m;
                    for (m = 0; m < slotShares.length; m++) {
                        sum += slotShares[m];
                    }

                    sum = sum - 100;

                    if (sum > 0) {                                         // if sum > 0, we have to reduce the shares

                        for (m = 0; m < slotShares.length; m++) {
                            if (slotShares[m] > MIN_SLOT_SHARE) {
                                // Each larger share gives up part of the excess in proportion to
                                // its size. Example: six empty slots and two at 50 give 6×5 + 100
                                // = 130, so the excess is 30 and takeOver is 100. Each 50 loses 30
                                // / (100 / 50) = 15, leaving 35 + 35 + 30 = 100. Both divisions
                                // truncate, so the total can end a few points off 100.
                                slotShares[m] = slotShares[m] - (int) (sum / (takeOver / slotShares[m]));
                            }
                        }
                    }

                    // Choose a pseudo-random value below 100 to determine the slot

                    int value = (int) (HashUtil.hash(seedCounter.incrementAndGet()) % 100);   // the counter provides a new seed for every pick

                    int limit = 0;
                    for (int task = 0; task < slotShares.length; task++) {

                        // Shares are laid end to end. With shares 35, 5 and 60, the slots take
                        // values up to 35, up to 40 and up to 100.
                        if (value <= limit + slotShares[task]) {         // Our task will be at the range of the current task

                            // If execute throws, the timer is not stopped and the catch below ends
                            // this worker.
                            final Timer.Context context = timerFor(task).time();
                            slotTasks[task].execute();
                            context.stop();

                            // Goes back to the exit check, so one slot runs per iteration.
                            continue dispatch;
                        } else {                                         // Our task will run behind the given task. Add to offset
                            limit += slotShares[task];
                        }
                    }

                    // No slot was selected
                    writerMetrics.noSlotSelectedCounter().inc();
                }
            } catch (Throwable e) {
                // The seat taken back at the top of the loop is released here, so a failed worker
                // stops counting as running. Its pending tasks stay for other workers or for the
                // next submitTask.
                runningCounter.decrementAndGet();
                ErrorLogger.logError("Exception in single writer executor. ", e);
            }
        }

        /**
         * Must have a case for every slot index below SLOT_COUNT.
         */
        private Timer timerFor(final int index) {

            final Timer timer;

            switch (index) {
                case RETAINED_MESSAGE_SLOT:
                    timer = writerMetrics.retainedMessageTimer();
                    break;
                case CLIENT_SESSION_SLOT:
                    timer = writerMetrics.clientSessionTimer();
                    break;
                case SUBSCRIPTION_SLOT:
                    timer = writerMetrics.subscriptionTimer();
                    break;
                case QUEUED_MESSAGES_SLOT:
                    timer = writerMetrics.queuedMessagesTimer();
                    break;
                case OUTGOING_FLOW_SLOT:
                    timer = writerMetrics.outgoingMessageFlowTimer();
                    break;
                case REQUEST_EVENT_SLOT:
                    timer = writerMetrics.requestEventBusTimer();
                    break;
                case ATTRIBUTE_SLOT:
                    timer = writerMetrics.attributeTimer();
                    break;
                case CLIENT_GROUP_SLOT:
                    timer = writerMetrics.clientGroupTimer();
                    break;
                default:
                    throw new IllegalArgumentException("No single writer metric found for index " + index + ".");
            }

            return timer;
        }

    }

}
