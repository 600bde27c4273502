package subscriptions;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.Topic;

import component.Component;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The subscriptions of each client on this broker, one topic filter with its QoS each.
 */
@Component
public class SubscriptionStore {

    private final Map<String, Map<String, Topic>> subscriptions = new ConcurrentHashMap<>();

    @NotNull
    public Subscriptions getSubscriptions(@NotNull final String clientId) {
        final Map<String, Topic> topics = subscriptions.get(clientId);
        return new Subscriptions(topics != null ? ImmutableSet.copyOf(topics.values()) : ImmutableSet.<Topic>of());
    }

    /**
     * Adds the subscription, or changes the QoS of the client's subscription to the same topic.
     */
    public void addSubscription(@NotNull final String clientId, @NotNull final Topic topic) {
        subscriptions.computeIfAbsent(clientId, id -> new ConcurrentHashMap<>()).put(topic.getTopic(), topic);
    }

    @NotNull
    public Set<String> getClientIds() {
        return subscriptions.keySet();
    }

    public void removeSubscription(@NotNull final String clientId, @NotNull final String topic) {
        final Map<String, Topic> topics = subscriptions.get(clientId);
        if (topics != null) {
            topics.remove(topic);
        }
    }

    public ListenableFuture<Void> clearSubscriptions(@NotNull final String clientId) {
        subscriptions.remove(clientId);
        return Futures.immediateFuture(null);
    }

    /**
     * The subscriptions of one client at the time they were read.
     */
    public static class Subscriptions {

        private final ImmutableSet<Topic> topics;

        public Subscriptions(final ImmutableSet<Topic> topics) {
            this.topics = topics;
        }

        public ImmutableSet<Topic> getTopics() {
            return topics;
        }
    }
}
