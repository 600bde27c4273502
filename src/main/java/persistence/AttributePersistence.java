package persistence;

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
