package app.trace.ui;

import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Label;

import app.web.UiUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.LocalDateTime;

/**
 * Listener for one of the two date fields; isStartField says which. Start problems go to
 * startError/startCaption and end problems to endError/endCaption.
 */
public class TraceDateChangeListener implements Property.ValueChangeListener {


    private final Label endCaption;
    private final Label endError;
    private final DateField endField;
    private final Label startCaption;
    private final Label startError;


    private final Button captionButton;
    private final boolean isStartField;
    private final AtomicBoolean changed;

    public TraceDateChangeListener(final Label endCaption, final DateField end, final Label endError,
                                   final Label startCaption, final Label startError,
                                   final Button captionButton,
                                   final boolean isStartField,
                                   final AtomicBoolean changed) {
        this.endCaption = endCaption;
        this.endField = end;
        this.endError = endError;
        this.startCaption = startCaption;
        this.startError = startError;
        this.captionButton = captionButton;
        this.isStartField = isStartField;
        this.changed = changed;
    }

    @Override
    public void valueChange(final Property.ValueChangeEvent event) {
        final DateField property = (DateField) event.getProperty();
        // Any edit marks the form as changed and installs a leave-page prompt. getUI() is null
        // while the field is detached, and then only the flag is set.
        changed.set(true);
        if (property.getUI() != null) {
            UiUtils.addBeforeUnloadScript(property.getUI(), "return false;");
        }

        // Unparseable or empty input is always reported on the end error label, and no range check
        // follows.
        if (!property.isValid() || property.getValue() == null) {
            showError(endError, endCaption, "Wrong date format. Please use this pattern: <br/>" + property.getDateFormat());
            return;
        }
        // Here "changed" is the new date and shadows the changed flag field.
        final Date changed = property.getValue();
        final Date endValue = this.endField.getValue();
        final Date now = LocalDateTime.now().toDate();
        // Only the start field drives the main button: a start after now reads "Schedule",
        // otherwise "Start".
        if (isStartField) {
            if (changed.after(now)) {
                captionButton.setCaption("Schedule Trace Recording");
                captionButton.setIcon(FontAwesome.HOURGLASS_START);
            } else {
                captionButton.setCaption("Start Trace Recording");
                captionButton.setIcon(FontAwesome.PLAY);
            }
        }
        // With no end date there is no range to check. The start field clears the end error; the
        // end field only has to lie in the future.
        if (endValue == null) {
            validateEnd(changed, now);
            return;
        }

        validateRange(changed, endValue, now);
    }

    private void validateEnd(final Date date, final Date now) {
        if (isStartField) {
            clearEndError();
            return;
        }
        if (date.after(now)) {
            clearEndError();
        } else {
            showError(endError, endCaption, "End must be in the future");
        }
    }

    /**
     * Parameters are positional: the first is the date of the field that changed, the second the
     * end field's date.
     */
    private void validateRange(final Date startField, final Date endField, final Date now) {
        if (isStartField) {
            if (isAfter(startField, endField)) {
                clearEndError();
            } else {
                showError(endError, endCaption, "Start must be before End");
            }
            // The changed field's error is cleared only if both the order and end-in-future checks
            // pass.
            if (checkDates(startError, startCaption, startField, endField, now)) {
                clearStartError();
            }
        } else {
            if (isAfter(endField, startField)) {
                clearStartError();
            } else {
                showError(startError, startCaption, "Start must be before End");
            }
            if (checkDates(endError, endCaption, endField, startField, now)) {
                clearEndError();
            }
        }
    }


    /**
     * The messages go to the f1 labels. Equal dates pass both checks, because after() and before()
     * are strict.
     */
    private boolean checkDates(final Label f1Error, final Label f1Caption, final Date startField, final Date endField, final Date now) {
        if (startField.after(endField)) {
            showError(f1Error, f1Caption, "End must be after Start");
            return false;
        }
        if (endField.before(now)) {
            showError(f1Error, f1Caption, "End must be in the future");
            return false;
        }
        return true;
    }

    /**
     * True when endField is strictly later than startField. Example: isAfter(10:00, 11:00) is
     * true, and isAfter(10:00, 10:00) is false.
     */
    private boolean isAfter(final Date startField, final Date endField) {
        return endField.after(startField);
    }


    private void showError(final Label f1Error, final Label f1Caption, final String message) {
        f1Error.setValue(message);
        f1Caption.addStyleName("hmq-invalid-field");
    }

    private void clearEndError() {
        endError.setValue("");
        endCaption.removeStyleName("hmq-invalid-field");
    }

    private void clearStartError() {
        startError.setValue("");
        startCaption.removeStyleName("hmq-invalid-field");
    }
}
