/*
 * Dropped messages reach messageDropped, which raises the per-reason total and timestamp and
 * updates the client map and, for group messages, the group map. The write task copies the totals
 * into the series, and getClientSnapshot reads those series. Each of the series, client and group
 * structures is guarded by its own monitor: series by the series map, the client map by itself,
 * and the group map and groupClients together by the group map. The @PostConstruct method must run
 * before any series fills, because it starts both scheduled tasks.
 */
package dropped;

import app.webinterface.executor.WebinterfaceExecutor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import config.ConfigReader;
import config.InstanceIdentity;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The drop store of this node. Every write delay the total count of each reason is written into
 * that reason's time series, under the current time rounded down to the timestamp interval; a
 * series keeps at most the total metric max size entries. The client and group maps keep at most
 * their max size entries (the least recently updated one goes first) and are emptied every clean
 * delay.
 */
@Singleton
public class ApplicationServiceImpl implements ApplicationService {

    private final ConfigReader configReader;
    private final InstanceIdentity instanceIdentity;
    private final ListeningScheduledExecutorService scheduler;

    /**
     * Running counts since this store was built; nothing resets them, so each series value is
     * cumulative, such as 3, 5, 5, 9 over four intervals.
     */
    private final Map<DropReason, AtomicLong> totals = new EnumMap<>(DropReason.class);
    /**
     * Holds 0 for a reason until its first drop.
     */
    private final Map<DropReason, AtomicLong> timestamps = new EnumMap<>(DropReason.class);
    /**
     * One TreeMap per reason, keyed by interval start, so pollFirstEntry always removes the oldest
     * time.
     */
    private final Map<DropReason, NavigableMap<Long, Long>> series = new EnumMap<>(DropReason.class);
    /**
     * Both maps are access-ordered LinkedHashMaps, which are not thread-safe, so every read and
     * write goes through synchronized on the map itself.
     */
    private final Map<String, ClientDroppedMetrics> clientMetrics;
    private final Map<String, GroupDroppedMetrics> groupMetrics;
    /**
     * The clients counted in each group's client count.
     */
    private final SetMultimap<String, String> groupClients = HashMultimap.create();
    private final int seriesMaxSize;
    private final long interval;

    @Inject
    public ApplicationServiceImpl(final ConfigReader configReader, final InstanceIdentity instanceIdentity,
                                  @WebinterfaceExecutor final ListeningScheduledExecutorService scheduler) {
        this.configReader = configReader;
        this.instanceIdentity = instanceIdentity;
        this.scheduler = scheduler;
        // Every reason gets its entries here, and the key sets never change afterwards, so
        // get(reason) never returns null and the unlocked reads in messageDropped and getTimestamp
        // only touch the AtomicLong values.
        for (final DropReason reason : DropReason.values()) {
            totals.put(reason, new AtomicLong());
            timestamps.put(reason, new AtomicLong());
            series.put(reason, new TreeMap<Long, Long>());
        }
        seriesMaxSize = configReader.getInt("webinterface.local.dropped.message.total.metric.map.max.size");
        // The interval must be positive: now % interval throws ArithmeticException when it is 0.
        interval = configReader.getLong("webinterface.local.dropped.message.total.metric.timestamp.interval");
        final int clientMaxSize = configReader.getInt("webinterface.local.dropped.message.client.metric.map.max.size");
        final int groupMaxSize = configReader.getInt("webinterface.local.dropped.message.group.metric.map.max.size");
        // The constructor argument true selects access order, so get and put both move an entry to
        // the end. removeEldestEntry runs after each put, which keeps the size at clientMaxSize at
        // most, and the entry evicted is the one least recently read or written.
        clientMetrics = new LinkedHashMap<String, ClientDroppedMetrics>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, ClientDroppedMetrics> eldest) {
                return size() > clientMaxSize;
            }
        };
        groupMetrics = new LinkedHashMap<String, GroupDroppedMetrics>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, GroupDroppedMetrics> eldest) {
                if (size() > groupMaxSize) {
                    // Dropping the evicted group's client set lets a returning group start from a
                    // client count of 0, matching its fresh metric.
                    groupClients.removeAll(eldest.getKey());
                    return true;
                }
                return false;
            }
        };
    }

    @PostConstruct
    public void startWriting() {
        // The first write runs at once. Under scheduleWithFixedDelay, a run that throws stops all
        // later runs of that task.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                writeTotals();
            }
        }, 0L, configReader.getLong("webinterface.local.dropped.message.total.metric.write.scheduler.delay"), TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The clean task clears both maps, first after the initial clean delay and then
                // after every clean delay.
                resetClientMetrics();
                resetGroupMetrics();
            }
        }, configReader.getLong("webinterface.local.dropped.message.metric.initial.clean.delay"),
                configReader.getLong("webinterface.local.dropped.message.metric.clean.delay"), TimeUnit.MILLISECONDS);
    }

    private void writeTotals() {
        final long now = System.currentTimeMillis();
        synchronized (series) {
            for (final DropReason reason : DropReason.values()) {
                final NavigableMap<Long, Long> reasonSeries = series.get(reason);
                // Example with interval 60000 and now 1,000,125,000: the remainder is 45,000, so
                // the key is 1,000,080,000. Writes within the same interval overwrite that key, so
                // the last total written wins.
                reasonSeries.put(now - now % interval, totals.get(reason).get());
                // A put adds at most one key, so this loop trims only the oldest timestamps beyond
                // seriesMaxSize.
                while (reasonSeries.size() > seriesMaxSize) {
                    reasonSeries.pollFirstEntry();
                }
            }
        }
    }

    @Override
    public ClientSnapshot getClientSnapshot() {
        synchronized (series) {
            // The series maps are passed in the order the ClientSnapshot constructor takes them,
            // and the lock is held only while the snapshot is built.
            return new ClientSnapshot(instanceIdentity.getNodeId(), series.get(DropReason.INTERNAL_ERROR),
                    series.get(DropReason.BEFORE_PUBLISH_SEND), series.get(DropReason.CLIENT_NOT_CONNECTED),
                    series.get(DropReason.OFFLINE_MESSAGE_QUEUE_FULL), series.get(DropReason.INFLIGHT_QUEUE_FULL),
                    series.get(DropReason.QOS_0_QUEUE_NOT_EMPTY), series.get(DropReason.QOS_0_CHANNEL_NOT_WRITABLE));
        }
    }

    @Override
    public long getTimestamp(final DropReason reason) {
        return timestamps.get(reason).get();
    }

    @Override
    public ImmutableMap<String, ClientDroppedMetrics> getClientMetrics() {
        synchronized (clientMetrics) {
            // The copy is made under the lock, so the returned key set stays fixed while drops
            // keep arriving.
            return ImmutableMap.copyOf(clientMetrics);
        }
    }

    @Override
    public ImmutableMap<String, GroupDroppedMetrics> getGroupMetrics() {
        synchronized (groupMetrics) {
            return ImmutableMap.copyOf(groupMetrics);
        }
    }

    @Override
    public void resetClientMetrics() {
        synchronized (clientMetrics) {
            clientMetrics.clear();
        }
    }

    @Override
    public void resetGroupMetrics() {
        synchronized (groupMetrics) {
            groupMetrics.clear();
            // groupClients is cleared in the same lock as the group map so that client counts
            // start again from 0 together with their metrics.
            groupClients.clear();
        }
    }

    /**
     * Messages that waited for an offline client (not connected, offline queue full) count as
     * reconnect drops, all others as drops of the sending task.
     */
    @Override
    public void messageDropped(final String clientId, final String group, final DropReason reason, final long size, final int qos) {
        // The total and timestamp change before, and outside, the map locks, so a drop is counted
        // even when its client entry is later evicted or cleared.
        totals.get(reason).incrementAndGet();
        timestamps.get(reason).set(System.currentTimeMillis());

        final boolean reconnect = reason == DropReason.CLIENT_NOT_CONNECTED || reason == DropReason.OFFLINE_MESSAGE_QUEUE_FULL;
        synchronized (clientMetrics) {
            ClientDroppedMetrics metric = clientMetrics.get(clientId);
            // On a client's first drop, min starts at the drop's size, because a default of 0
            // would keep min at 0. Example: 512 then 100 gives min 100 and max 512.
            if (metric == null) {
                metric = new ClientDroppedMetrics();
                metric.setMinMessageSize(size);
                clientMetrics.put(clientId, metric);
            }
            metric.setTotalAmount(metric.getTotalAmount() + 1);
            metric.setTotalSize(metric.getTotalSize() + size);
            metric.setMaxMessageSize(Math.max(metric.getMaxMessageSize(), size));
            metric.setMinMessageSize(Math.min(metric.getMinMessageSize(), size));
            // taskTotalAmount counts every non-reconnect drop whatever its QoS. The QoS counters
            // below only see QoS 1 and 2, so a QoS 0 CLIENT_NOT_CONNECTED drop only raises the
            // amount, the size and max or min.
            if (!reconnect) {
                metric.setTaskTotalAmount(metric.getTaskTotalAmount() + 1);
            }
            if (qos == 1 && reconnect) {
                metric.setReconnectQos1Amount(metric.getReconnectQos1Amount() + 1);
            } else if (qos == 1) {
                metric.setTaskQos1Amount(metric.getTaskQos1Amount() + 1);
            } else if (qos == 2 && reconnect) {
                metric.setReconnectQos2Amount(metric.getReconnectQos2Amount() + 1);
            } else if (qos == 2) {
                metric.setTaskQos2Amount(metric.getTaskQos2Amount() + 1);
            }
        }

        // A drop with no group ends here, affecting only the client map.
        if (group == null) {
            return;
        }
        synchronized (groupMetrics) {
            GroupDroppedMetrics metric = groupMetrics.get(group);
            if (metric == null) {
                metric = new GroupDroppedMetrics();
                metric.setMinMessageSize(size);
                groupMetrics.put(group, metric);
            }
            // put returns true only when the client is new to the group's set, so a client
            // dropping ten messages in group g raises g's client count once.
            if (groupClients.put(group, clientId)) {
                metric.setClientCount(metric.getClientCount() + 1);
            }
            metric.setAmount(metric.getAmount() + 1);
            metric.setTotalSize(metric.getTotalSize() + size);
            metric.setMaxMessageSize(Math.max(metric.getMaxMessageSize(), size));
            metric.setMinMessageSize(Math.min(metric.getMinMessageSize(), size));
        }
    }
}
