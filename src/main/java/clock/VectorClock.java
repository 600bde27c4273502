package clock;

import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A vector clock: for each node, how many changes made on that node this version has seen.
 */
public class VectorClock {

    private final Map<String, Long> entries = new HashMap<>();

    /**
     * Counts one more change made on the node.
     */
    public synchronized void increment(@NotNull final String nodeId) {
        entries.merge(nodeId, 1L, Long::sum);
    }

    /**
     * Takes the changes of the other clock in: the larger count of each node.
     */
    public void merge(@NotNull final VectorClock other) {
        final Map<String, Long> otherEntries = other.copyEntries();
        synchronized (this) {
            for (final Map.Entry<String, Long> entry : otherEntries.entrySet()) {
                entries.merge(entry.getKey(), entry.getValue(), Math::max);
            }
        }
    }

    /**
     * True when this clock has seen every change the other has seen, and more.
     */
    public boolean isAfter(@NotNull final VectorClock other) {
        final Map<String, Long> mine = copyEntries();
        final Map<String, Long> theirs = other.copyEntries();
        for (final Map.Entry<String, Long> entry : theirs.entrySet()) {
            if (mine.getOrDefault(entry.getKey(), 0L) < entry.getValue()) {
                return false;
            }
        }
        return !mine.equals(theirs);
    }

    public synchronized Set<String> getNodeIds() {
        return ImmutableSet.copyOf(entries.keySet());
    }

    public synchronized void removeNode(@NotNull final String nodeId) {
        entries.remove(nodeId);
    }

    private synchronized Map<String, Long> copyEntries() {
        return new HashMap<>(entries);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof VectorClock && copyEntries().equals(((VectorClock) o).copyEntries());
    }

    @Override
    public int hashCode() {
        return copyEntries().hashCode();
    }

    @Override
    public String toString() {
        return copyEntries().toString();
    }
}
