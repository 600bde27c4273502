package trace;

import tracing.TraceRecordings;

/**
 * A persisted trace record: its filters and whether tracing by client id and by topic is on.
 */
public class TraceRecording {

    private final TraceRecordings recordings;
    private final boolean clientTracingEnabled;
    private final boolean topicTracingEnabled;

    TraceRecording(final TraceRecordings recordings, final boolean clientTracingEnabled, final boolean topicTracingEnabled) {
        this.recordings = recordings;
        this.clientTracingEnabled = clientTracingEnabled;
        this.topicTracingEnabled = topicTracingEnabled;
    }

    public TraceRecordings getRecordings() {
        return recordings;
    }

    public boolean isClientTracingEnabled() {
        return clientTracingEnabled;
    }

    public boolean isTopicTracingEnabled() {
        return topicTracingEnabled;
    }
}
