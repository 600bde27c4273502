/*
 * Splits a topic of the form "$share:group:topic" into its group and topic, and returns null for
 * anything that is not a well-formed shared subscription.
 */
package session;

import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

/**
 * Recognises shared subscriptions, written "$share:group:topic".
 */
public class SharedSubscriptionChecker {

    private static final String PREFIX = "$share:";

    /**
     * @return the group and topic of a shared subscription, null for any other topic
     */
    @Nullable
    public SharedSubscription findSharedSubscription(@NotNull final String topic) {
        if (!topic.startsWith(PREFIX)) {
            return null;
        }
        // The search starts after the prefix, so the group ends at the first colon after it; for
        // "$share:g1:a/b" the separator is index 9, which gives group "g1" and topic "a/b", and
        // any later colons stay in the topic.
        final int separator = topic.indexOf(':', PREFIX.length());
        // Rejects a missing second colon (-1), an empty group such as "$share::t" and an empty
        // topic such as "$share:g:".
        if (separator <= PREFIX.length() || separator == topic.length() - 1) {
            return null;
        }
        return new SharedSubscription(topic.substring(separator + 1), topic.substring(PREFIX.length(), separator));
    }

    public static class SharedSubscription {

        private final String topic;
        private final String sharedGroup;

        public SharedSubscription(final String topic, final String sharedGroup) {
            this.topic = topic;
            this.sharedGroup = sharedGroup;
        }

        public String getTopic() {
            return topic;
        }

        public String getSharedGroup() {
            return sharedGroup;
        }
    }
}
