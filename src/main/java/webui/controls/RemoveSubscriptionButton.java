/*
 * An icon-only button with no caption whose click listener is an UnsubscribePopup built from the
 * store, the client id and the topic. The popup therefore handles whatever follows a click.
 */
package webui.controls;

import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import app.ui.clients.UnsubscribePopup;

public class RemoveSubscriptionButton extends Button {

    public RemoveSubscriptionButton(final AsyncSubscriptionStore subscriptionStore,
                                    final String clientId,
                                    final String topic){
        addClickListener(new UnsubscribePopup(subscriptionStore, clientId, topic));
        setIcon(FontAwesome.TIMES_CIRCLE);
        setStyleName("hmq-content-button-icon-only");
    }
}
