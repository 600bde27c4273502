/*
 * Keeps a count of queued messages per client in an in-memory concurrent map, so calls from
 * several threads need no extra locking.
 */
package sessions;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import component.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The number of messages queued for each offline client with a persistent session.
 */
@Component
public class SessionExpiryStore {

    private final Map<String, Long> queueSizes = new ConcurrentHashMap<>();

    public long get(@NotNull final String clientId) {
        final Long size = queueSizes.get(clientId);
        // A client that was never set, or has been cleared, reads as 0, the same as an empty
        // queue.
        return size != null ? size : 0L;
    }

    public void set(@NotNull final String clientId, final long size) {
        queueSizes.put(clientId, size);
    }

    @NotNull
    public ImmutableMap<String, Long> getAll() {
        // Returns a copy, so later set or clearQueue calls do not show in it.
        return ImmutableMap.copyOf(queueSizes);
    }

    /**
     * Drops the client's queued messages.
     */
    public ListenableFuture<Void> clearQueue(@NotNull final String clientId) {
        queueSizes.remove(clientId);
        // The count is already gone when this returns, and the future is complete.
        return Futures.immediateFuture(null);
    }
}
