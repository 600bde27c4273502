package app.license;

import org.joda.time.DateTime;

/**
 * Today's date for the licence checks of the licence view.
 */
public class DateProvider {

    /** The start of today. */
    public DateTime today() {
        return DateTime.now().withTimeAtStartOfDay();
    }
}
