/*
 * Enables the add button only while the typed text has non-whitespace content. For example, "  "
 * trims to empty and disables it, while " a " enables it.
 */
package app.trace.ui;

import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Button;

public class FilterTextChangeListener implements FieldEvents.TextChangeListener {

    private final Button addButton;


    public FilterTextChangeListener(final Button addButton) {
        this.addButton = addButton;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        final String filter = event.getText().trim();
        if (filter.isEmpty()) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
    }
}
