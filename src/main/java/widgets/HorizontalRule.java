/*
 * Label that renders an HTML hr element as a styled horizontal line.
 */
package widgets;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;

public class HorizontalRule extends Label {

    public HorizontalRule() {
        super("<hr/>", ContentMode.HTML);
        setStyleName("hmq-horizontal-line");
    }
}
