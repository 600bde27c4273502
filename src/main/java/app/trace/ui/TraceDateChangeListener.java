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
 * Listener for one of the two date fields; isStartField says which. The own labels belong to the
 * listened field and the other labels to the other field. Start problems go to the start field's
 * labels and end problems to the end field's.
 */
public class TraceDateChangeListener implements Property.ValueChangeListener {


    private final Label ownCaption;
    private final Label ownError;
    private final DateField otherField;
    private final Label otherCaption;
    private final Label otherError;


    private final Button captionButton;
    private final boolean isStartField;
    private final AtomicBoolean changed;

    public TraceDateChangeListener(final Label ownCaption, final DateField otherField, final Label ownError,
                                   final Label otherCaption, final Label otherError,
                                   final Button captionButton,
                                   final boolean isStartField,
                                   final AtomicBoolean changed) {
        this.ownCaption = ownCaption;
        this.otherField = otherField;
        this.ownError = ownError;
        this.otherCaption = otherCaption;
        this.otherError = otherError;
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

        // Unparseable or empty input is always reported on the own error label, and no range check
        // follows.
        if (!property.isValid() || property.getValue() == null) {
            showError(ownError, ownCaption, "Wrong date format. Please use this pattern: <br/>" + property.getDateFormat());
            return;
        }
        final Date changedDate = property.getValue();
        final Date otherValue = this.otherField.getValue();
        final Date now = LocalDateTime.now().toDate();
        // Only the start field drives the main button: a start after now reads "Schedule",
        // otherwise "Start".
        if (isStartField) {
            if (changedDate.after(now)) {
                captionButton.setCaption("Schedule Trace Recording");
                captionButton.setIcon(FontAwesome.HOURGLASS_START);
            } else {
                captionButton.setCaption("Start Trace Recording");
                captionButton.setIcon(FontAwesome.PLAY);
            }
        }
        // With no other date there is no range to check. The start field clears its own error; the
        // end field only has to lie in the future.
        if (otherValue == null) {
            validateEnd(changedDate, now);
            return;
        }

        validateRange(changedDate, otherValue, now);
    }

    private void validateEnd(final Date date, final Date now) {
        if (isStartField) {
            clearOwnError();
            return;
        }
        if (date.after(now)) {
            clearOwnError();
        } else {
            showError(ownError, ownCaption, "End must be in the future");
        }
    }

    /**
     * Parameters are positional: the first is the date of the field that changed, the second the
     * other field's date.
     */
    private void validateRange(final Date ownDate, final Date otherDate, final Date now) {
        if (isStartField) {
            if (isAfter(ownDate, otherDate)) {
                clearOwnError();
            } else {
                showError(ownError, ownCaption, "Start must be before End");
            }
            // The end field's error is cleared only if both the order and end-in-future checks
            // pass.
            if (checkDates(otherError, otherCaption, ownDate, otherDate, now)) {
                clearOtherError();
            }
        } else {
            if (isAfter(otherDate, ownDate)) {
                clearOtherError();
            } else {
                showError(otherError, otherCaption, "Start must be before End");
            }
            if (checkDates(ownError, ownCaption, otherDate, ownDate, now)) {
                clearOwnError();
            }
        }
    }


    /**
     * The messages go to the end field's labels. Equal dates pass both checks, because after() and before()
     * are strict.
     */
    private boolean checkDates(final Label error, final Label caption, final Date start, final Date end, final Date now) {
        if (start.after(end)) {
            showError(error, caption, "End must be after Start");
            return false;
        }
        if (end.before(now)) {
            showError(error, caption, "End must be in the future");
            return false;
        }
        return true;
    }

    /**
     * True when end is strictly later than start. Example: isAfter(10:00, 11:00) is
     * true, and isAfter(10:00, 10:00) is false.
     */
    private boolean isAfter(final Date start, final Date end) {
        return end.after(start);
    }


    private void showError(final Label error, final Label caption, final String message) {
        error.setValue(message);
        caption.addStyleName("hmq-invalid-field");
    }

    private void clearOwnError() {
        ownError.setValue("");
        ownCaption.removeStyleName("hmq-invalid-field");
    }

    private void clearOtherError() {
        otherError.setValue("");
        otherCaption.removeStyleName("hmq-invalid-field");
    }
}
