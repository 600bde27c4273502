package app.trace.state;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

/**
 * The state of a trace recording as shown in the tables and the detail view: the icon and the
 * text of the tooltip and of the state field.
 */
public enum TraceRecordingState {

    RUNNING(FontAwesome.PLAY, "Running"),
    WAITING(FontAwesome.HOURGLASS_START, "Waiting"),
    STOPPED(FontAwesome.STOP, "Stopped"),
    ABORTED(FontAwesome.BAN, "Aborted");

    private final Resource icon;
    private final String description;

    TraceRecordingState(final Resource icon, final String description) {
        this.icon = icon;
        this.description = description;
    }

    public Resource getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }
}
