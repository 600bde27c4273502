/* Stand-in for the broker host's store of publishes sent to clients and not yet acknowledged. */
package messages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InflightMessageStore {

    private final ConcurrentMap<String, Map<Integer, PublishMessage>> messages = new ConcurrentHashMap<>();

    /** The client's unacknowledged publishes by message id; empty when there are none. */
    public Map<Integer, PublishMessage> get(final String clientId) {
        return messages.computeIfAbsent(clientId, id -> new ConcurrentHashMap<>());
    }
}
