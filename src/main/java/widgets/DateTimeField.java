/*
 * Date field preset to show and accept date and time to the second in the yyyy-MM-dd HH:mm:ss
 * pattern, with UK locale and validation markers hidden.
 */
package widgets;

import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.DateField;

import java.util.Locale;

public class DateTimeField extends DateField {

    public DateTimeField() {
        setDateFormat("yyyy-MM-dd HH:mm:ss");
        setStyleName("hmq-input-field");
        addStyleName("hmq-no-radius-input-field");
        setResolution(Resolution.SECOND);
        setValidationVisible(false);
        setLocale(Locale.UK);
    }
}
