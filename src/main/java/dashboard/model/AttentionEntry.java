package dashboard.model;

import java.util.Objects;

/**
 * One entry of the dashboard's attention log. Two entries are equal when they tell the same thing
 * (message, level and event type), whatever their timestamps, so a repeated event replaces its
 * earlier entry. Entries sort by timestamp, oldest first.
 */
public class AttentionEntry implements Comparable<AttentionEntry> {

    private final long timestamp;
    private final String message;
    private final Severity level;
    private final EventType eventType;

    public AttentionEntry(final long timestamp, final String message, final Severity level, final EventType eventType) {
        this.timestamp = timestamp;
        this.message = message;
        this.level = level;
        this.eventType = eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public Severity getLevel() {
        return level;
    }

    public EventType getEventType() {
        return eventType;
    }

    @Override
    public int compareTo(final AttentionEntry other) {
        return Long.compare(timestamp, other.timestamp);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttentionEntry)) {
            return false;
        }
        final AttentionEntry other = (AttentionEntry) o;
        return Objects.equals(message, other.message) && level == other.level && eventType == other.eventType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, level, eventType);
    }
}
