package trace;

import com.google.inject.Singleton;

import tracing.TraceRecordings;

/**
 * Creates the persisted trace records, for example when RecordSerializer reads one.
 */
@Singleton
public class TraceRecordingStore {

    public TraceRecording create(final TraceRecordings recordings, final boolean clientTracingEnabled, final boolean topicTracingEnabled) {
        return new TraceRecording(recordings, clientTracingEnabled, topicTracingEnabled);
    }
}
