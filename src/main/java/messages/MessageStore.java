/*
 * Holds one last will per client id in a concurrent map. put replaces any earlier will, and get
 * and remove return null when none is stored.
 */
package messages;

import com.google.common.collect.ImmutableMap;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import component.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last will of each connected client that sent one with its CONNECT.
 */
@Component
public class MessageStore {

    private final Map<String, StoredMessage> wills = new ConcurrentHashMap<>();

    @Nullable
    public StoredMessage get(@NotNull final String clientId) {
        return wills.get(clientId);
    }

    public void put(@NotNull final String clientId, @NotNull final StoredMessage will) {
        wills.put(clientId, will);
    }

    @NotNull
    public ImmutableMap<String, StoredMessage> getAll() {
        // Returns a copy, so callers iterate a snapshot that later puts or removes do not change.
        return ImmutableMap.copyOf(wills);
    }

    @Nullable
    public StoredMessage remove(@NotNull final String clientId) {
        return wills.remove(clientId);
    }
}
