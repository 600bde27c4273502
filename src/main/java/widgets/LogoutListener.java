/*
 * Turns a button click into an event on the shared dispatcher: the click event is ignored, and the
 * object returned by SharedDefaults.getInstance() is what gets posted.
 */
package widgets;

import com.vaadin.ui.Button;

import app.util.EventDispatcher;
import app.util.SharedDefaults;

/**
 * Posts the logout event, which MainUI.onLogout receives.
 */
public class LogoutListener implements Button.ClickListener {

    private final EventDispatcher eventBus;

    public LogoutListener(final EventDispatcher eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        eventBus.post(SharedDefaults.getInstance());
    }
}
