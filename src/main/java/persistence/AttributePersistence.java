package persistence;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import component.Component;

import futures.FutureHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attributes of the client sessions on this node, by client id and key.
 */
@Component
public class AttributePersistence {

    private final Map<String, Map<String, byte[]>> attributes = new ConcurrentHashMap<>();

    public ListenableFuture<Void> put(@NotNull final AttributeQuery query, @NotNull final byte[] value) {
        attributes.computeIfAbsent(query.getClient().getClientId(), clientId -> new ConcurrentHashMap<>()).put(query.getKey(), value);
        return Futures.immediateFuture(null);
    }

    /**
     * @return the value, null when there is none
     */
    public ListenableFuture<byte[]> get(@NotNull final AttributeQuery query) {
        final Map<String, byte[]> clientAttributes = attributes.get(query.getClient().getClientId());
        return Futures.immediateFuture(clientAttributes != null ? clientAttributes.get(query.getKey()) : null);
    }

    /**
     * @return all attributes of the client, null when it has none
     */
    public ListenableFuture<AttributeSet> getAll(@NotNull final ClientIdRequest client) {
        final Map<String, byte[]> clientAttributes = attributes.get(client.getClientId());
        if (clientAttributes == null || clientAttributes.isEmpty()) {
            return Futures.immediateFuture(null);
        }
        final ImmutableSet.Builder<AttributeEntry> entries = ImmutableSet.builder();
        for (final Map.Entry<String, byte[]> attribute : clientAttributes.entrySet()) {
            entries.add(new AttributeEntry(attribute.getKey(), attribute.getValue()));
        }
        return Futures.immediateFuture(new AttributeSet(entries.build()));
    }

    /**
     * Removes the attribute, or all attributes of the client when the query has no key.
     *
     * @return the removed value, null when there was none or all were removed
     */
    public ListenableFuture<byte[]> remove(@NotNull final AttributeQuery query) {
        final String clientId = query.getClient().getClientId();
        if (query.getKey() == null) {
            attributes.remove(clientId);
            return Futures.immediateFuture(null);
        }
        final Map<String, byte[]> clientAttributes = attributes.get(clientId);
        return Futures.immediateFuture(clientAttributes != null ? clientAttributes.remove(query.getKey()) : null);
    }

    public ListenableFuture<Void> removeAttributes(@NotNull final String clientId) {
        return FutureHelper.asVoid(remove(new AttributeQuery(new ClientIdRequest(false, clientId), null)));
    }
}
