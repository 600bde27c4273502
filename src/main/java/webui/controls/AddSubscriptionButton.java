/*
 * A button that adds a subscription for one client. A click reads the QoS from the combo box and
 * the topic from the text field, and validates the topic. If a shared-group field was given, it
 * validates the group and builds a shared topic. It then passes the topic to the subscription
 * store and reloads the page. A failed check marks the field with "hmq-invalid-input", focuses it
 * and, for the topic, writes a message to its label.
 */
package webui.controls;

import com.hivemq.spi.annotations.Nullable;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;
import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import app.topic.TopicValidator;

import app.help.HelpPopups.QosLevel;

public class AddSubscriptionButton extends Button {

    public AddSubscriptionButton(final ComboBox qosBox,
                                 final AsyncSubscriptionStore subscriptionStore,
                                 final TextField topicField,
                                 @Nullable final TextField sharedGroupField,
                                 final String clientId,
                                 final Label topicLabel,
                                 final @Nullable Label sharedGroupLabel) {
        super("Add Subscription");

        setIcon(FontAwesome.PLUS_CIRCLE);
        setStyleName("hmq-content-button");

        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(ClickEvent event) {
                // The combo box value must be a QosLevel for this cast to succeed.
                final QoS qos = QosLevel.toQoS((QosLevel) qosBox.getValue());
                final String value = topicField.getValue();

                // The topic is checked first. On failure nothing is added and the page is not
                // reloaded, so the user's input stays on screen.
                if (!validateTopicField(value, topicLabel, topicField)) return;

                // A null shared-group field means a plain subscription to the topic as typed.
                if (sharedGroupField == null) {
                    final Topic topic = new Topic(value, qos);
                    subscriptionStore.addSubscription(clientId, topic);
                } else {
                    final String sharedGroup = sharedGroupField.getValue();

                    if (!validateSharedGroup(sharedGroupField, sharedGroupLabel, sharedGroup)) return;

                    // For example, group "g1" and topic "a/b" give "$share:g1:a/b".
                    final Topic topic = new Topic("$share" + ":" + sharedGroup + ":" + value, qos);
                    subscriptionStore.addSubscription(clientId, topic);
                }
                // The reload follows either branch once addSubscription has been called. Its
                // return value is not used, so the reload does not wait on any result.
                getUI().getPage().reload();
            }
        });
    }

    /**
     * On success this removes the invalid style and clears the label's message. On failure the
     * label text comes from validateTopic.
     */
    private boolean validateTopicField(String value, Label topicLabel, TextField topicField) {
        if (!validateTopic(value, topicLabel)) {
            topicField.addStyleName("hmq-invalid-input");
            topicField.focus();
            return false;
        } else {
            topicField.removeStyleName("hmq-invalid-input");
            topicLabel.setValue("");
            return true;
        }
    }

    /**
     * The empty check only runs when a label is present; with a null label any value passes. On
     * success only the style is removed, and the label text stays as it was.
     */
    private boolean validateSharedGroup(TextField sharedGroupField, Label sharedGroupLabel, String sharedGroup) {

        if (sharedGroupLabel != null) {
            if (sharedGroup.isEmpty()) {
                sharedGroupLabel.setValue("Shared Group may not be empty !");
                sharedGroupField.addStyleName("hmq-invalid-input");
                sharedGroupField.focus();
                return false;
            } else {
                sharedGroupField.removeStyleName("hmq-invalid-input");
            }
        }
        return true;
    }

    /**
     * This only writes the label message. Styling and focus are handled by validateTopicField.
     */
    private boolean validateTopic(String topic, Label topicLabel) {
        if (!TopicValidator.isValid(topic)) {
            topicLabel.setValue("Topic not valid !");
            return false;
        }
        return true;
    }
}
