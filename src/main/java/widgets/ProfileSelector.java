package widgets;

import com.vaadin.ui.Label;

/**
 * Shows the title of the current view in the header bar.
 */
public class ProfileSelector extends Label {

    public ProfileSelector(final String title) {
        super(title);
    }
}
