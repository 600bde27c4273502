/*
 * Builds a client's shared-subscription table and a form for adding a shared subscription. For
 * each given topic it asks SharedSubscriptionChecker for a shared subscription and adds a row only
 * when one is found. A non-empty list can therefore produce a header with no rows under it. Each
 * row gets popups for the full topic and group, plus a RemoveSubscriptionButton bound to the
 * subscription store and the client id. The add form hands its topic, group and QoS inputs and two
 * validation labels to AddSubscriptionButton, which uses the same store and client id. buildLayout
 * runs once, from the constructor.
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

import session.SharedSubscriptionChecker;

import webui.controls.AddSubscriptionButton;
import webui.controls.RemoveSubscriptionButton;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SharedSubscriptionsPanel extends VerticalLayout {

    private final List<Topic> topics;
    private final String clientId;
    private final AsyncSubscriptionStore subscriptionStore;
    private final SharedSubscriptionChecker sharedSubscriptions;
    private final HelpPopups popups;

    SharedSubscriptionsPanel(List<Topic> topics, String clientId, AsyncSubscriptionStore subscriptionStore, SharedSubscriptionChecker sharedSubscriptions, HelpPopups popups) {
        this.topics = topics;
        this.clientId = clientId;
        this.subscriptionStore = subscriptionStore;
        this.sharedSubscriptions = sharedSubscriptions;
        this.popups = popups;
        buildLayout();
    }

    private void buildLayout() {

        // Shared by the group column heading and the group field's input prompt.
        final String sGroup = "Shared Group";

        HorizontalLayout headLayout;

        setStyleName("hmq-client-shared-subscriptions-table");


        // An empty list gets only a message instead of the table. The add form below is built in
        // both cases.
        if (topics.isEmpty()) {
            addComponent(new Label("No shared subscriptions available"));
        } else {
            headLayout = new HorizontalLayout();

            headLayout.setSizeFull();
            headLayout.setStyleName("hmq-client-shared-subscriptions-table-head-row");

            final Label iconLabel = new Label();
            final Label topicLabel = new Label("Topic");
            final Label groupLabel = new Label(sGroup);
            final Label qosLabel = new Label("QoS");
            final Label unSubLabel = new Label("Unsubscribe");

            headLayout.addComponents(iconLabel, topicLabel, groupLabel, qosLabel, unSubLabel);

            // The five ratios sum to 1.0 (0.05 + 0.44 + 0.27 + 0.12 + 0.12) and match those in
            // addSharedSubscriptionRow, so header and row columns line up.
            headLayout.setExpandRatio(iconLabel, 0.05f);
            headLayout.setExpandRatio(topicLabel, 0.44f);
            headLayout.setExpandRatio(groupLabel, 0.27f);
            headLayout.setExpandRatio(qosLabel, 0.12f);
            headLayout.setExpandRatio(unSubLabel, 0.12f);


            addComponent(headLayout);

            for (Topic topic : topics) {
                // Looked up by the subscribed topic string. A null result means the subscription
                // is not shared, and it gets no row.
                final SharedSubscriptionChecker.SharedSubscription sharedSubscription = sharedSubscriptions.findSharedSubscription(topic.getTopic());
                if (sharedSubscription != null) {
                    addSharedSubscriptionRow(sharedSubscription, topic);
                }
            }

        }

        Label addShared = new Label("Add new shared subscription for client");
        addShared.setStyleName("hmq-key");


        final HorizontalLayout addLayout = new HorizontalLayout();
        addLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addLayout.setStyleName("hmq-client-shared-subscriptions-add-new");

        final TextField topicField = new TextField();
        topicField.setInputPrompt("Topic");
        topicField.setStyleName("hmq-round-input");

        final TextField groupField = new TextField();
        groupField.setInputPrompt(sGroup);
        groupField.setStyleName("hmq-round-input");

        final ComboBox qosCombo = new ComboBox();
        // Offers the three QoS levels. Typed input and empty selection are turned off and QOS_0 is
        // preselected, so the combo always holds one of the three.
        qosCombo.addItems(HelpPopups.QosLevel.QOS_0, HelpPopups.QosLevel.QOS_1, HelpPopups.QosLevel.QOS_2);

        qosCombo.setTextInputAllowed(false);
        qosCombo.setNullSelectionAllowed(false);
        qosCombo.setValue(HelpPopups.QosLevel.QOS_0);
        qosCombo.setStyleName("hmq-content-combobox");

        final HorizontalLayout addInvalidLayout = new HorizontalLayout();

        final Label topicValidationLabel = new Label();
        topicValidationLabel.setStyleName("hmq-invalid-field");
        topicValidationLabel.addStyleName("hmq-client-detail-invalid-field ");
        // This topic label's id is topic-validation-1, while SubscriptionsPanel uses
        // topic-validation-0, so the two topic labels have distinct ids.
        topicValidationLabel.setId("topic-validation-1");

        final Label groupValidationLabel = new Label();
        groupValidationLabel.setStyleName("hmq-invalid-field");
        groupValidationLabel.addStyleName("hmq-client-detail-invalid-field ");
        groupValidationLabel.setId("group-validation-0");

        addInvalidLayout.addComponents(topicValidationLabel, groupValidationLabel);

        addInvalidLayout.setSizeFull();
        addInvalidLayout.setStyleName("hmq-client-shared-subscriptions-add-new");

        topicValidationLabel.setWidth(99, Sizeable.Unit.PERCENTAGE);


        // The button receives the three inputs and both validation labels. Reading, validating and
        // storing happen inside AddSubscriptionButton.
        final Button addButton = new AddSubscriptionButton(qosCombo, subscriptionStore, topicField, groupField, clientId, topicValidationLabel, groupValidationLabel);

        addLayout.addComponents(topicField, groupField, qosCombo, addButton);

        // The topic field is sized in percent of its slot. The group field, combo and button get
        // fixed pixel widths.
        topicField.setWidth(99, Sizeable.Unit.PERCENTAGE);
        groupField.setWidth(300, Sizeable.Unit.PIXELS);
        qosCombo.setWidth(170, Sizeable.Unit.PIXELS);
        addButton.setWidth(170, Sizeable.Unit.PIXELS);

        // The empty Label puts a blank row between the table and the add section.
        addComponents(new Label(), addShared, addLayout, addInvalidLayout);
    }

    /**
     * Adds one table row for a shared subscription, using the same column ratios as the header.
     */
    private void addSharedSubscriptionRow(SharedSubscriptionChecker.SharedSubscription sharedSubscription, Topic topic) {
        HorizontalLayout newRow = new HorizontalLayout();
        newRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        newRow.setStyleName("hmq-client-shared-subscriptions-table-row");

        final Label iconLabel = new Label();
        final Window topicPopup = popups.showTextPopup("Topic", sharedSubscription.getTopic());
        final Window groupPopup = popups.showTextPopup("Shared Group", sharedSubscription.getSharedGroup());
        // Topics longer than 60 characters show 57 characters plus "..." with a "(show more)"
        // link. The group limit is 17, so a 20-character group shows 14 characters plus "...".
        final Component topicValue = popups.createValueField(sharedSubscription.getTopic().length() > 60, "(show more)", StringUtils.abbreviate(sharedSubscription.getTopic(), 60), topicPopup);
        final Component groupValue = popups.createValueField(sharedSubscription.getSharedGroup().length() > 17, "(show more)", StringUtils.abbreviate(sharedSubscription.getSharedGroup(), 17), groupPopup);

        final Label qosValue = popups.qosLabel(topic);

        iconLabel.setIcon(ThemeImages.sharedSubscriptionIconResource);

        // Removal uses topic.getTopic(), the same string given to findSharedSubscription, rather
        // than the topic read from the shared subscription.
        final RemoveSubscriptionButton button = new RemoveSubscriptionButton(subscriptionStore, clientId, topic.getTopic());

        newRow.addComponents(iconLabel, topicValue, groupValue, qosValue, button);

        newRow.setExpandRatio(iconLabel, 0.05f);
        newRow.setExpandRatio(topicValue, 0.44f);
        newRow.setExpandRatio(groupValue, 0.27f);
        newRow.setExpandRatio(qosValue, 0.12f);
        newRow.setExpandRatio(button, 0.12f);

        addComponent(newRow);
    }
}
