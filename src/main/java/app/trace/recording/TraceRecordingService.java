package app.trace.recording;

import com.google.common.base.Optional;

import java.util.Collection;

/**
 * Keeps the trace recordings of the web interface. The name is the key of a recording.
 */
public interface TraceRecordingService {

    /**
     * @return the recordings that are running or waiting for their start
     */
    Collection<TraceRecording> getActiveRecordings();

    /**
     * @return the recordings that were stopped, aborted or whose end has passed
     */
    Collection<TraceRecording> getFinishedRecordings();

    Optional<TraceRecording> getTraceRecording(String name);

    void addRecording(TraceRecording recording);

    void stopRecording(TraceRecording recording);

    void delete(TraceRecording recording);
}
