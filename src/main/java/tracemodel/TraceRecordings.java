/*
 * Holds the immutable settings of a trace recording. Only the nested builder can create these
 * settings, because the constructor is private. The builder collects the name, start, end, filters
 * and message types through chained setters and adders. Its build step copies that state into a
 * new TraceRecordings and wraps it in a TraceRecording.
 */
package tracemodel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.message.Message;

import app.trace.recording.TraceRecording;

import org.joda.time.DateTime;

/**
 * The settings of one trace recording: its name, start and end, the client id and topic filters
 * (regular expressions) and the message types to record. Built once by the save dialog and never
 * changed afterwards.
 */
public class TraceRecordings {

    private final String name;
    private final DateTime startDate;
    private final DateTime endDate;
    private final ImmutableSet<String> clientIdFilters;
    private final ImmutableSet<String> topicFilters;
    private final ImmutableList<Class<? extends Message>> messageTypes;

    /**
     * The filter sets drop repeated entries and keep the order of first addition, while the
     * message type list keeps every addition in order. The name and dates stay null if they were
     * never set.
     */
    private TraceRecordings(final TraceRecordingBuilder builder) {
        this.name = builder.name;
        this.startDate = builder.start;
        this.endDate = builder.end;
        this.clientIdFilters = builder.clientIds.build();
        this.topicFilters = builder.topicFilters.build();
        this.messageTypes = builder.messageTypes.build();
    }

    public String getName() {
        return name;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public ImmutableSet<String> getClientIdFilters() {
        return clientIdFilters;
    }

    public ImmutableSet<String> getTopicFilters() {
        return topicFilters;
    }

    public ImmutableList<Class<? extends Message>> getMessageTypes() {
        return messageTypes;
    }

    /**
     * Collects the settings and builds a new, not yet stopped trace recording from them.
     */
    public static class TraceRecordingBuilder {

        /**
         * Set directly and may stay null; calling a setter again replaces the value, unlike the
         * collection builders, which only add.
         */
        private String name;
        private DateTime start;
        private DateTime end;
        private final ImmutableSet.Builder<String> clientIds = ImmutableSet.builder();
        private final ImmutableSet.Builder<String> topicFilters = ImmutableSet.builder();
        private final ImmutableList.Builder<Class<? extends Message>> messageTypes = ImmutableList.builder();

        /**
         * Guava builders reject null, so a null client id throws here rather than at build time.
         */
        public TraceRecordingBuilder addClientId(final String clientId) {
            clientIds.add(clientId);
            return this;
        }

        public TraceRecordingBuilder addTopicFilter(final String topicFilter) {
            topicFilters.add(topicFilter);
            return this;
        }

        public TraceRecordingBuilder addMessageType(final Class<? extends Message> messageType) {
            messageTypes.add(messageType);
            return this;
        }

        public TraceRecordingBuilder setName(final String name) {
            this.name = name;
            return this;
        }

        public TraceRecordingBuilder setStart(final DateTime start) {
            this.start = start;
            return this;
        }

        public TraceRecordingBuilder setEnd(final DateTime end) {
            this.end = end;
            return this;
        }

        /**
         * Each call builds collections from what was added so far, so later additions to this
         * builder do not change a recording already built.
         */
        public TraceRecording build() {
            return new TraceRecording(new TraceRecordings(this));
        }
    }
}
