package widgets;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;

/**
 * The "snapshot created ... ago" line of the clients view, hidden until a snapshot is shown.
 */
public class SnapshotLabel extends Label {

    public SnapshotLabel() {
        setContentMode(ContentMode.HTML);
        setStyleName("hmq-clients-snapshot-label");
        setVisible(false);
    }
}
