/*
 * Builds a client's subscription table and a form for adding a subscription. Every topic in the
 * list gets a row with its topic, its QoS and a RemoveSubscriptionButton. An empty list shows a
 * message instead. The add form reuses AddSubscriptionButton with null in the positions where
 * SharedSubscriptionsPanel passes its group field and group validation label. buildLayout runs
 * once, from the constructor.
 */
package app.help;

import com.hivemq.spi.message.Topic;
import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.webui.ThemeImages;

import webui.controls.AddSubscriptionButton;
import webui.controls.RemoveSubscriptionButton;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SubscriptionsPanel extends VerticalLayout {

    private final List<Topic> topics;
    private final String clientId;
    private final AsyncSubscriptionStore subscriptionStore;
    private final HelpPopups popups;

    SubscriptionsPanel(List<Topic> topics, String clientId, AsyncSubscriptionStore subscriptionStore, HelpPopups popups) {
        this.topics = topics;
        this.clientId = clientId;
        this.subscriptionStore = subscriptionStore;
        this.popups = popups;
        buildLayout();

    }

    private void buildLayout() {

        HorizontalLayout headLayout;

        setStyleName("hmq-client-subscriptions-table");

        // The add form below is built in both branches.
        if (topics.isEmpty()) {
            addComponent(new Label("No subscriptions available"));
        } else {
            headLayout = new HorizontalLayout();

            headLayout.setSizeFull();
            headLayout.setStyleName("hmq-client-subscriptions-table-head-row");

            final Label iconLabel = new Label();
            final Label topicLabel = new Label("Topic");
            final Label qosLabel = new Label("QoS");
            final Label unSubLabel = new Label("Unsubscribe");

            headLayout.addComponents(iconLabel, topicLabel, qosLabel, unSubLabel);

            // The ratios sum to 1.0 (0.05 + 0.71 + 0.12 + 0.12) and match addSubscriptionRow. The
            // topic column takes the 0.27 that the shared table gives to the group column.
            headLayout.setExpandRatio(iconLabel, 0.05f);
            headLayout.setExpandRatio(topicLabel, 0.71f);
            headLayout.setExpandRatio(qosLabel, 0.12f);
            headLayout.setExpandRatio(unSubLabel, 0.12f);


            addComponent(headLayout);

            // Unlike the shared panel, every topic gets a row, with no filtering.
            for (Topic topic : topics) {
                addSubscriptionRow(topic);
            }

        }

        Label addNormal = new Label("Add new subscription for client");
        addNormal.setStyleName("hmq-key");


        final HorizontalLayout addLayout = new HorizontalLayout();
        addLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addLayout.setStyleName("hmq-client-subscriptions-add-new");

        final TextField topicField = new TextField();
        topicField.setInputPrompt("Topic");
        topicField.setStyleName("hmq-round-input");


        final ComboBox qosCombo = new ComboBox();
        // The three QoS levels, with typed input and empty selection turned off and QOS_0
        // preselected, so one level is always chosen.
        qosCombo.addItems(HelpPopups.QosLevel.QOS_0, HelpPopups.QosLevel.QOS_1, HelpPopups.QosLevel.QOS_2);

        qosCombo.setTextInputAllowed(false);
        qosCombo.setNullSelectionAllowed(false);
        qosCombo.setValue(HelpPopups.QosLevel.QOS_0);
        qosCombo.setStyleName("hmq-content-combobox");


        final Label validationLabel = new Label();

        validationLabel.setStyleName("hmq-invalid-field");
        validationLabel.addStyleName("hmq-client-detail-invalid-field ");
        validationLabel.setId("topic-validation-0");


        // This panel has no group input, so both group arguments are null.
        final Button addButton = new AddSubscriptionButton(qosCombo, subscriptionStore, topicField, null, clientId, validationLabel, null);

        addLayout.addComponents(topicField, qosCombo, addButton);

        topicField.setWidth(99, Sizeable.Unit.PERCENTAGE);
        qosCombo.setWidth(170, Sizeable.Unit.PIXELS);
        addButton.setWidth(170, Sizeable.Unit.PIXELS);

        // The validation label is added directly below the form, not inside a row layout as in the
        // shared panel.
        addComponents(new Label(), addNormal, addLayout, validationLabel);
    }

    /**
     * Adds one row per topic, with columns matching the header ratios.
     */
    private void addSubscriptionRow(Topic topic) {
        HorizontalLayout newRow = new HorizontalLayout();
        newRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        newRow.setStyleName("hmq-client-subscriptions-table-row");

        final Label iconLabel = new Label();
        final Window topicPopup = popups.showTextPopup("Topic", topic.getTopic());
        // Topics of up to 75 characters show whole. Longer ones show 72 characters plus "...",
        // with the full topic in the popup.
        final Component topicValue = popups.createValueField(topic.getTopic().length() > 75, "(show more)", StringUtils.abbreviate(topic.getTopic(), 75), topicPopup);
        final Label qosValue = popups.qosLabel(topic);
        iconLabel.setIcon(ThemeImages.subscriptionIconResource);

        // Removal targets this row's topic string for this panel's client.
        final RemoveSubscriptionButton button = new RemoveSubscriptionButton(this.subscriptionStore, this.clientId, topic.getTopic());

        newRow.addComponents(iconLabel, topicValue, qosValue, button);

        newRow.setExpandRatio(iconLabel, 0.05f);
        newRow.setExpandRatio(topicValue, 0.71f);
        newRow.setExpandRatio(qosValue, 0.12f);
        newRow.setExpandRatio(button, 0.12f);

        addComponent(newRow);
    }
}
