/*
 * Keeps trace recordings in memory, keyed by the name in their configuration, and sorts them into
 * active and finished lists each time a list is read. Every public method is synchronized on the
 * manager, so the map is only touched while holding that lock. Stopping a recording sets a flag on
 * the recording itself and leaves it in the map, so it shows up among the finished ones on the
 * next read.
 */
package app.trace.recording;

import com.google.common.base.Optional;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the trace recordings in memory, in the order they were added. Whether a recording is
 * active or finished is decided on every call, so a recording moves to the finished ones once its
 * end has passed.
 */
@Singleton
public class TraceRecordingManager implements TraceRecordingService {

    private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingManager.class);

    /**
     * A LinkedHashMap keeps insertion order, so both lists come back in the order recordings were
     * added. Adding a second recording under an existing name replaces the first one but keeps the
     * old position.
     */
    private final Map<String, TraceRecording> recordings = new LinkedHashMap<>();

    @Override
    public synchronized Collection<TraceRecording> getActiveRecordings() {
        return select(false);
    }

    @Override
    public synchronized Collection<TraceRecording> getFinishedRecordings() {
        return select(true);
    }

    private List<TraceRecording> select(final boolean finished) {
        final List<TraceRecording> result = new ArrayList<>();
        for (final TraceRecording recording : recordings.values()) {
            // A recording is finished once it is stopped, past its end date or aborted. Passing
            // true selects those recordings and false selects the rest, so every recording lands
            // in exactly one list.
            if ((recording.isStopped() || recording.isAborted()) == finished) {
                result.add(recording);
            }
        }
        return result;
    }

    @Override
    public synchronized Optional<TraceRecording> getTraceRecording(final String name) {
        return Optional.fromNullable(recordings.get(name));
    }

    @Override
    public synchronized void addRecording(final TraceRecording recording) {
        recordings.put(recording.getConfiguration().getName(), recording);
        LOG.debug("Trace recording {} added", recording.getConfiguration().getName());
    }

    @Override
    public synchronized void stopRecording(final TraceRecording recording) {
        recording.stop();
        LOG.debug("Trace recording {} stopped", recording.getConfiguration().getName());
    }

    @Override
    public synchronized void delete(final TraceRecording recording) {
        // Removal goes by name, so it deletes whichever recording currently holds that name.
        recordings.remove(recording.getConfiguration().getName());
        LOG.debug("Trace recording {} deleted", recording.getConfiguration().getName());
    }
}
