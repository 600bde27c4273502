package store;

import attributes.ClientRecord;

import com.google.common.collect.ImmutableMap;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import component.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client sessions of this broker: one record per client id with the time it last changed.
 * The broker writes it on connect and disconnect; the client list and the client detail view read
 * it.
 */
@Component
public class ClientSessionStore {

    private final Map<String, Entry> clients = new ConcurrentHashMap<>();

    @Nullable
    public ClientRecord loadClient(@NotNull final String clientId) {
        final Entry entry = clients.get(clientId);
        return entry != null ? entry.record : null;
    }

    /**
     * @return the time in milliseconds the client's record was last written, null for an unknown
     * client
     */
    @Nullable
    public Long getLastSeen(@NotNull final String clientId) {
        final Entry entry = clients.get(clientId);
        return entry != null ? entry.timestamp : null;
    }

    public void putClient(@NotNull final String clientId, @NotNull final ClientRecord record, final long timestamp) {
        clients.put(clientId, new Entry(record, timestamp));
    }

    /**
     * @return every stored record by client id
     */
    @NotNull
    public ImmutableMap<String, ClientRecord> getClients() {
        final ImmutableMap.Builder<String, ClientRecord> builder = ImmutableMap.builder();
        for (final Map.Entry<String, Entry> entry : clients.entrySet()) {
            builder.put(entry.getKey(), entry.getValue().record);
        }
        return builder.build();
    }

    private static class Entry {
        private final ClientRecord record;
        private final long timestamp;

        private Entry(final ClientRecord record, final long timestamp) {
            this.record = record;
            this.timestamp = timestamp;
        }
    }
}
