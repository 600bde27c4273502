/*
 * Holds a trace record's id, its creation and update times and its three string filter sets in one
 * value object, which is built step by step through the nested Builder. Each Builder setter stores
 * one field and returns the builder so that calls can be chained. build hands the builder to the
 * private constructor, which copies every field across.
 */
package tracing;

import com.google.common.collect.ImmutableSet;

import org.joda.time.DateTime;

/**
 * The filters of a persisted trace record: its id, when it was created and last updated, and its
 * client id, topic and subscriber filters.
 */
public class TraceRecordings {

    private final String id;
    private final DateTime createdAt;
    private final DateTime updatedAt;
    private final ImmutableSet<String> clientIds;
    private final ImmutableSet<String> topicFilters;
    private final ImmutableSet<String> subscriberFilters;

    /**
     * Only the Builder reaches this constructor. The object keeps the builder's set references,
     * and those sets cannot change because they are ImmutableSet.
     */
    private TraceRecordings(final Builder builder) {
        this.id = builder.id;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.clientIds = builder.clientIds;
        this.topicFilters = builder.topicFilters;
        this.subscriberFilters = builder.subscriberFilters;
    }

    public String getId() {
        return id;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public ImmutableSet<String> getClientIds() {
        return clientIds;
    }

    public ImmutableSet<String> getTopicFilters() {
        return topicFilters;
    }

    public ImmutableSet<String> getSubscriberFilters() {
        return subscriberFilters;
    }

    public static class Builder {

        /**
         * The id and both times stay null unless they are set, and build checks none of them.
         */
        private String id;
        private DateTime createdAt;
        private DateTime updatedAt;
        /**
         * The three filter sets start empty, so a record built without them has empty sets rather
         * than null. Passing null to a setter replaces that default.
         */
        private ImmutableSet<String> clientIds = ImmutableSet.of();
        private ImmutableSet<String> topicFilters = ImmutableSet.of();
        private ImmutableSet<String> subscriberFilters = ImmutableSet.of();

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder createdAt(final DateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(final DateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder clientIds(final ImmutableSet<String> clientIds) {
            this.clientIds = clientIds;
            return this;
        }

        public Builder topicFilters(final ImmutableSet<String> topicFilters) {
            this.topicFilters = topicFilters;
            return this;
        }

        public Builder subscriberFilters(final ImmutableSet<String> subscriberFilters) {
            this.subscriberFilters = subscriberFilters;
            return this;
        }

        /**
         * Each call makes a new record from the builder's current values, so one builder can
         * produce several records.
         */
        public TraceRecordings build() {
            return new TraceRecordings(this);
        }
    }
}
