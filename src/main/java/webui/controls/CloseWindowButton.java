/*
 * A button that closes the given window, shown either with a caption and a check icon or icon-only
 * with a cross.
 */
package webui.controls;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

public class CloseWindowButton extends Button {

    public CloseWindowButton(final Window windowToClose, boolean iconOnly, String caption) {

        // The caption is used only in text mode. Icon-only mode sets an empty caption and ignores
        // the argument.
        if (!iconOnly) {
            setCaption(caption);
            addStyleName("hmq-close-window-button-with-text");
            setIcon(FontAwesome.CHECK);
        } else {
            setCaption("");
            addStyleName("hmq-content-button-icon-only");
            setIcon(FontAwesome.TIMES);
        }

        addClickListener(new CloseClickListener(windowToClose));
    }

    /**
     * Holds the window passed to the constructor, so each click closes that same window.
     */
    private class CloseClickListener implements ClickListener {

        final Window window;

        private CloseClickListener(final Window window) {
            this.window = window;
        }

        @Override
        public void buttonClick(ClickEvent event) {
            window.close();
        }
    }
}
