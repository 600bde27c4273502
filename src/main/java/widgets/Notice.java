/*
 * A dismissible message bar. The HTML label takes all spare width beside the close button. The
 * constructor leaves the text empty, so callers fill it through getMessageLabel. The status shows
 * only as a CSS style name, which setStatus swaps.
 */
package widgets;

import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import model.status.Status;

/**
 * A notice box: an HTML message styled by its status, with a button that closes it.
 */
public class Notice extends HorizontalLayout {

    private final Label messageLabel;
    private final Button closeButton;
    /**
     * This is null only until the constructor calls setStatus. It is kept so that the previous
     * status style can be removed.
     */
    private Status status;

    public Notice() {
        this(Status.INFO);
    }

    public Notice(final Status status) {
        messageLabel = new Label("", ContentMode.HTML);
        messageLabel.setStyleName("hmq-notice-message");
        closeButton = new Button(FontAwesome.TIMES);
        closeButton.setStyleName("hmq-notice-close");
        closeButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // This setVisible belongs to the enclosing Notice, so the whole bar hides, not
                // just the button.
                setVisible(false);
            }
        });
        setWidth(100, Unit.PERCENTAGE);
        addComponents(messageLabel, closeButton);
        setExpandRatio(messageLabel, 1.0f);
        setStyleName("hmq-notice");
        setStatus(status);
    }

    /**
     * Styles the notice by its status, e.g. WARN adds the style "hmq-notice-warn".
     */
    public void setStatus(final Status status) {
        // Removing the old style first leaves one status style at a time: INFO followed by WARN
        // leaves only hmq-notice-warn. A null status throws on name().
        if (this.status != null) {
            removeStyleName("hmq-notice-" + this.status.name().toLowerCase());
        }
        this.status = status;
        addStyleName("hmq-notice-" + status.name().toLowerCase());
    }

    public Label getMessageLabel() {
        return messageLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
