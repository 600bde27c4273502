/* Stand-in for the broker host's store of publishes sent to clients and not yet acknowledged. */
package messages;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.message.MessageWithID;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Singleton;

@Singleton
public class InflightMessageStore {

    private final ConcurrentMap<String, Map<Integer, PublishMessage>> messages = new ConcurrentHashMap<>();

    /** The client's unacknowledged publishes by message id; empty when there are none. */
    public Map<Integer, PublishMessage> get(final String clientId) {
        return messages.computeIfAbsent(clientId, id -> new ConcurrentHashMap<>());
    }

    /** The client's unacknowledged publishes in message id order, to be sent again when it connects. */
    public ListenableFuture<ImmutableList<MessageWithID>> getMessages(final String clientId) {
        return Futures.immediateFuture(ImmutableList.<MessageWithID>copyOf(new TreeMap<>(get(clientId)).values()));
    }
}
