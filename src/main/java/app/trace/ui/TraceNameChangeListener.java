/*
 * Checks a trace recording name as the user types and reports the first problem found on a message
 * label, marking the caption invalid. The AtomicBoolean is shared with the other form listeners
 * and flags unsaved edits, and each keystroke also installs a beforeunload script that returns
 * false.
 */
package app.trace.ui;

import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Label;

import app.web.UiUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import app.trace.recording.TraceRecordingService;

public class TraceNameChangeListener implements FieldEvents.TextChangeListener {


    private final Label message;
    private final Label nameCaption;
    private final AtomicBoolean changed;
    private final TraceRecordingService service;

    public TraceNameChangeListener(final Label message, final Label nameCaption, final AtomicBoolean changed, final TraceRecordingService service) {
        this.message = message;
        this.nameCaption = nameCaption;
        this.changed = changed;
        this.service = service;
    }

    @Override
    public void textChange(final FieldEvents.TextChangeEvent event) {
        changed.set(true);
        if (event.getComponent().getUI() != null) {
            UiUtils.addBeforeUnloadScript(event.getComponent().getUI(), "return false;");
        }
        // The text is trimmed first, so " ab1 " is judged as "ab1". The pattern's * also accepts
        // the empty string, which the length check below then rejects.
        final String name = event.getText().trim();
        final String pattern = "^[a-zA-Z0-9\\-_]*$";

        if (!name.matches(pattern)) {
            message.setValue("A name may only contain letters, numbers, dashes and underscores");
            nameCaption.addStyleName("hmq-invalid-field");
            return;
        }
        if (name.length() < 3) {
            message.setValue("Name to short: A name needs at least 3 characters");
            nameCaption.addStyleName("hmq-invalid-field");
            return;
        }

        // Only a name that passed both format checks is looked up, and only this final else clears
        // the message and the invalid style.
        if (service.getTraceRecording(name).isPresent()) {
            message.setValue("Name already exists. Please choose another");
            nameCaption.addStyleName("hmq-invalid-field");

        } else {
            nameCaption.removeStyleName("hmq-invalid-field");
            message.setValue("");
        }
    }
}
