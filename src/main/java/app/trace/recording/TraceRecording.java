package app.trace.recording;

import tracemodel.TraceRecordings;

/**
 * One trace recording: its settings and whether it has finished. It counts as stopped once a user
 * stopped it or its end date has passed.
 */
public class TraceRecording {

    private final TraceRecordings configuration;
    private volatile boolean stopped;

    public TraceRecording(final TraceRecordings configuration) {
        this.configuration = configuration;
    }

    public TraceRecordings getConfiguration() {
        return configuration;
    }

    public boolean isStopped() {
        return stopped || configuration.getEndDate().isBeforeNow();
    }

    /**
     * Only the recorder of the broker aborts a recording, and it does not run in the web interface.
     */
    public boolean isAborted() {
        return false;
    }

    void stop() {
        stopped = true;
    }
}
