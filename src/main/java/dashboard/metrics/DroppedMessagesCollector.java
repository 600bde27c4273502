/*
 * Turns the drop counters in a client snapshot into dashboard attention entries, one entry per
 * drop reason. Each collect fetches a snapshot and runs seven per-reason checks against a single
 * list held for the object's lifetime. An entry is added the first time its reason shows a
 * positive latest count. After that, it is moved to the end of the list whenever that count has
 * risen since it was last recorded. The returned future is already complete and carries the list
 * itself, not a copy.
 */
package dashboard.metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import component.Component2;

import dashboard.model.AttentionEntry;
import dashboard.model.EventType;
import dashboard.model.Severity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dropped.ApplicationService;
import snapshot.ClientSnapshot;
import snapshot.DropReason;

/**
 * Attention collector for dropped messages. Assigns severity and event type at creation.
 * An entry is moved to the end of the list only when its drop count has grown since the previous run.
 */
@Component2
public class DroppedMessagesCollector implements MetricCollector<List<AttentionEntry>> {

    /**
     * Entries are never removed for good, only moved to the end.
     */
    private final List<AttentionEntry> droppedMessages;
    private final ApplicationService dropCounterSource;

    /**
     * Holds, for each reason, the latest count seen when its entry was last added or moved; a rise
     * above it triggers a move. The seven counters pair with the seven record methods.
     */
    private long lastInternalErrorCount = 0;
    private long lastBeforePublishCount = 0;
    private long lastClientNotConnectedCount = 0;
    private long lastOfflineQueueFullCount = 0;
    private long lastInflightQueueFullCount = 0;
    private long lastQos0QueueCount = 0;
    private long lastQos0ChannelCount = 0;

    @Inject
    public DroppedMessagesCollector(final ApplicationService dropCounterSource) {

        this.dropCounterSource = dropCounterSource;

        // A plain list, handed to callers through the future from collect.
        droppedMessages = new ArrayList<>();
    }

    @Override
    public ListenableFuture<List<AttentionEntry>> collect() {
        // Runs synchronously, so the list is up to date before the completed future is built.
        updateDropCounters();

        // Returns the live list; AttentionLogWriter copies it before publishing.
        return Futures.immediateFuture(droppedMessages);
    }

    private void updateDropCounters() {

        // One snapshot per collect, so all seven checks read from the same snapshot object.
        final ClientSnapshot snapshot = dropCounterSource.getClientSnapshot();

        // Each call adds or moves at most one entry, and this call order fixes the relative order
        // of entries first seen or moved in the same run.
        recordInternalErrorDrops(snapshot);
        recordBeforePublishDrops(snapshot);
        recordClientNotConnectedDrops(snapshot);
        recordOfflineQueueFullDrops(snapshot);
        recordInflightQueueFullDrops(snapshot);
        recordQos0QueueDrops(snapshot);
        recordQos0ChannelDrops(snapshot);
    }

    private void recordInternalErrorDrops(final ClientSnapshot snapshot) {

        // Skips this reason when there are no samples or the latest value is 0. For example,
        // samples ending in 0 leave the list untouched even if an entry already exists.
        if (snapshot.getInternalErrorDrops().size() > 0 && snapshot.getInternalErrorDrops().lastEntry().getValue() > 0) {

            // Built fresh on each run with the reason's timestamp from the source; whether it
            // matches a stored entry depends on AttentionEntry equality.
            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.INTERNAL_ERROR),
                    "Dropped message by internal error!",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            // First sighting: add the entry at the end and remember the count, e.g. 5.
            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastInternalErrorCount = snapshot.getInternalErrorDrops().lastEntry().getValue();
            } else {
                final Long currentCount = snapshot.getInternalErrorDrops().lastEntry().getValue();
                // Moves only on growth: with a last count of 5, a new count of 5 keeps the entry
                // in place, while 8 moves it to the end and stores 8.
                if (currentCount > lastInternalErrorCount) {
                    // Removing and then adding puts the entry at the end instead of duplicating
                    // it.
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastInternalErrorCount = currentCount;
                }
            }
        }
    }

    private void recordBeforePublishDrops(final ClientSnapshot snapshot) {
        // Same add-or-move rule as the internal error check, applied to before-publish drops with
        // their own counter.
        if (snapshot.getBeforePublishDrops().size() > 0 && snapshot.getBeforePublishDrops().lastEntry().getValue() > 0) {

            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.BEFORE_PUBLISH_SEND),
                    "Dropped Message by before publish send",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastBeforePublishCount = snapshot.getBeforePublishDrops().lastEntry().getValue();
            } else {
                // Compared only against this reason's last count, so growth in other reasons does
                // not move this entry.
                final Long currentCount = snapshot.getBeforePublishDrops().lastEntry().getValue();
                if (currentCount > lastBeforePublishCount) {
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastBeforePublishCount = currentCount;
                }
            }
        }
    }

    private void recordClientNotConnectedDrops(final ClientSnapshot snapshot) {
        // Client-not-connected drops follow the same rule, and the entry uses that reason's
        // timestamp.
        if (snapshot.getClientNotConnectedDrops().size() > 0 && snapshot.getClientNotConnectedDrops().lastEntry().getValue() > 0) {

            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.CLIENT_NOT_CONNECTED),
                    "Dropped Message by client not connected",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastClientNotConnectedCount = snapshot.getClientNotConnectedDrops().lastEntry().getValue();
            } else {
                final Long currentCount = snapshot.getClientNotConnectedDrops().lastEntry().getValue();
                if (currentCount > lastClientNotConnectedCount) {
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastClientNotConnectedCount = currentCount;
                }
            }
        }
    }

    private void recordOfflineQueueFullDrops(final ClientSnapshot snapshot) {
        // Offline-queue-full drops: added once when the latest count is positive, and moved when
        // it exceeds lastOfflineQueueFullCount.
        if (snapshot.getOfflineQueueFullDrops().size() > 0 && snapshot.getOfflineQueueFullDrops().lastEntry().getValue() > 0) {

            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.OFFLINE_MESSAGE_QUEUE_FULL),
                    "Dropped Message by offline message queue full",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastOfflineQueueFullCount = snapshot.getOfflineQueueFullDrops().lastEntry().getValue();
            } else {
                final Long currentCount = snapshot.getOfflineQueueFullDrops().lastEntry().getValue();
                if (currentCount > lastOfflineQueueFullCount) {
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastOfflineQueueFullCount = currentCount;
                }
            }
        }
    }

    private void recordInflightQueueFullDrops(final ClientSnapshot snapshot) {
        // Inflight-queue-full drops follow the same rule; if the count later reads 0, the outer
        // check skips and any existing entry stays.
        if (snapshot.getInflightQueueFullDrops().size() > 0 && snapshot.getInflightQueueFullDrops().lastEntry().getValue() > 0) {

            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.INFLIGHT_QUEUE_FULL),
                    "Dropped Message by inflight queue full",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastInflightQueueFullCount = snapshot.getInflightQueueFullDrops().lastEntry().getValue();
            } else {
                final Long currentCount = snapshot.getInflightQueueFullDrops().lastEntry().getValue();
                if (currentCount > lastInflightQueueFullCount) {
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastInflightQueueFullCount = currentCount;
                }
            }
        }
    }

    private void recordQos0QueueDrops(final ClientSnapshot snapshot) {
        // QoS 0 queue drops, tracked against lastQos0QueueCount.
        if (snapshot.getQos0QueueDrops().size() > 0 && snapshot.getQos0QueueDrops().lastEntry().getValue() > 0) {

            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.QOS_0_QUEUE_NOT_EMPTY),
                    "Dropped Message by qoS 0 queue not empty",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastQos0QueueCount = snapshot.getQos0QueueDrops().lastEntry().getValue();
            } else {
                final Long currentCount = snapshot.getQos0QueueDrops().lastEntry().getValue();
                if (currentCount > lastQos0QueueCount) {
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastQos0QueueCount = currentCount;
                }
            }
        }
    }

    private void recordQos0ChannelDrops(final ClientSnapshot snapshot) {
        // Last of the seven checks, so a QoS 0 channel entry first seen or moved in the same run
        // as other entries ends up after them.
        if (snapshot.getQos0ChannelDrops().size() > 0 && snapshot.getQos0ChannelDrops().lastEntry().getValue() > 0) {

            final AttentionEntry entry = new AttentionEntry(
                    dropCounterSource.getTimestamp(DropReason.QOS_0_CHANNEL_NOT_WRITABLE),
                    "Dropped Message by qoS 0 channel not writable",
                    Severity.ERROR, EventType.DROPPED_MESSAGES
            );

            if (!droppedMessages.contains(entry)) {
                droppedMessages.add(entry);
                lastQos0ChannelCount = snapshot.getQos0ChannelDrops().lastEntry().getValue();
            } else {
                final Long currentCount = snapshot.getQos0ChannelDrops().lastEntry().getValue();
                // A count lower than the stored one, e.g. 3 after 8, leaves both the entry and the
                // stored count unchanged.
                if (currentCount > lastQos0ChannelCount) {
                    droppedMessages.remove(entry);
                    droppedMessages.add(entry);

                    lastQos0ChannelCount = currentCount;
                }
            }
        }
    }
}
