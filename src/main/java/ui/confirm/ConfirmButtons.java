/*
 * Lays out two buttons across the full width, the left one at the middle left and the right one at
 * the middle right. The constructor takes the right button first.
 */
package ui.confirm;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

public class ConfirmButtons extends HorizontalLayout {

    public ConfirmButtons(Button rightButton, Button leftButton) {

        setStyleName("hmq-confirm-buttons");
        setSizeFull();

        addComponents(leftButton, rightButton);
        setComponentAlignment(leftButton, Alignment.MIDDLE_LEFT);
        setComponentAlignment(rightButton, Alignment.MIDDLE_RIGHT);
    }

}
