/*
 * Builds a vertical panel with two sections for one connection: its rate and size limits, and its
 * proxy protocol data. The constructor derives the connection details and an available flag, true
 * only when the connection exists and reports connected, then builds at once. Each section shows
 * its values only when available (the proxy section also needs isProxyProtocol), otherwise one
 * placeholder label. Help buttons, the TLV popup and the value field come from HelpPopups.
 */
package app.help;

import app.persistence.ConnectionDetails;
import app.persistence.ConnectionInfo;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.text.NumberFormat;

/**
 * Adds the restrictions of a connection to the client detail view. In addition, the proxy protocol information of
 * this connection is added.
 *
 */
class RestrictionsInfoLayout extends VerticalLayout {

    private final HelpPopups detailProvider;
    private final ConnectionDetails connection;
    /**
     * Guards every read of connection in the detail methods; when false, connection may be null
     * and is never read.
     */
    private final boolean available;

    /**
     * Accepts a null ConnectionInfo; all components are added before the constructor returns.
     */
    RestrictionsInfoLayout(final ConnectionInfo connection, final HelpPopups detailProvider) {
        this.connection = connection != null ? connection.getDetails() : null;
        this.available = connection != null && connection.isConnected();
        this.detailProvider = detailProvider;
        build();
    }

    private void build() {
        setSpacing(true);

        final VerticalLayout restrictionsContainer = buildRestrictionsSection();
        final VerticalLayout proxyContainer = buildProxySection();

        addComponents(restrictionsContainer, proxyContainer);
    }

    private VerticalLayout buildRestrictionsSection() {
        final VerticalLayout container = new VerticalLayout();

        final HorizontalLayout headLayout = new HorizontalLayout();
        headLayout.setStyleName("hmq-info-heading");
        Label topInfoLabel = new Label("Restrictions");
        headLayout.addComponents(topInfoLabel, detailProvider.restrictionsHelp());
        container.addComponent(headLayout);

        if (available) {
            addRestrictionDetails(container);
        } else {
            final Label nativeLabel = new Label("no restrictions available");
            nativeLabel.setStyleName("hmq-key");
            container.addComponent(nativeLabel);
        }
        return container;
    }

    private void addRestrictionDetails(final VerticalLayout container) {
        // Labels
        final Label incomingLimit = new Label("Maximum bytes incoming per second");
        final Label outgoingLimit = new Label("Maximum bytes outgoing per second");
        final Label maximumMessageSize = new Label("Maximum message size");

        incomingLimit.setStyleName("hmq-key");
        outgoingLimit.setStyleName("hmq-key");
        maximumMessageSize.setStyleName("hmq-key");

        // Info values
        final Label incomingLimitValue = new Label(connection.getIncomingLimit() > 0 ? connection.getIncomingLimit() + " bytes" : "unlimited");
        final Label outgoingLimitValue = new Label(connection.getOutgoingLimit() > 0 ? connection.getOutgoingLimit() + " bytes" : "unlimited");
        // The size uses the default locale's NumberFormat, so 268435456 shows as "268,435,456
        // bytes" in an English locale; zero or less reads "not set".
        final Label maximumSizeValue = new Label(connection.getMaxMessageSize() > 0 ? NumberFormat.getInstance().format((connection.getMaxMessageSize())) + " bytes" : "not set");

        incomingLimitValue.setStyleName("hmq-value");
        outgoingLimitValue.setStyleName("hmq-value");
        maximumSizeValue.setStyleName("hmq-value");

        container.addComponents(incomingLimit, incomingLimitValue, outgoingLimit, outgoingLimitValue, maximumMessageSize, maximumSizeValue);
    }

    private VerticalLayout buildProxySection() {
        final VerticalLayout container = new VerticalLayout();
        container.setStyleName("hmq-sub-info");
        final HorizontalLayout headLayout = new HorizontalLayout();
        headLayout.setStyleName("hmq-info-heading");
        final Label topInfoLabel = new Label("Proxy Protocol");
        headLayout.addComponents(topInfoLabel, detailProvider.proxyProtocolHelp());
        container.addComponent(headLayout);

        // Proxy details are shown only for a connected connection whose isProxyProtocol is true.
        if (available && connection.isProxyProtocol()) {
            addProxyDetails(container);
        } else {
            final Label nativeLabel = new Label("no proxy information available");
            nativeLabel.setStyleName("hmq-key");
            container.addComponent(nativeLabel);
        }
        return container;
    }

    private void addProxyDetails(final VerticalLayout container) {
        // Labels
        final Label sourceIp = new Label("Source IP/Port");
        final Label destinationIp = new Label("Destination IP/Port");
        final Label tlvs = new Label("Additional TLVs");

        sourceIp.setStyleName("hmq-key");
        destinationIp.setStyleName("hmq-key");
        tlvs.setStyleName("hmq-key");

        // Info values
        final Label sourceIpValue = new Label(connection.getProxySourceIp() + ":" + connection.getProxySourcePort());
        final Label destinationIpValue = new Label(connection.getProxyDestinationIp() + ":" + connection.getProxyDestinationPort());
        // True when the TLV list is non-null and non-empty; that alone enables the "(show TLVs)"
        // link.
        final boolean tlvsAvailable = connection.getProxyTlvs() != null && connection.getProxyTlvs().size() != 0;
        final String tlvsAvailableText = tlvsAvailable ? "present" : "not present";
        // The popup is built before the flag is consulted, also for an empty or null TLV list.
        final Window tlvWindow = detailProvider.showProxyTlvPopup(connection.getProxyTlvs());
        final Component tlvsAvailableValue = detailProvider.createValueField(tlvsAvailable, "(show TLVs)", tlvsAvailableText, tlvWindow);

        sourceIpValue.setStyleName("hmq-value");
        destinationIpValue.setStyleName("hmq-value");
        tlvsAvailableValue.setStyleName("hmq-value");

        container.addComponents(sourceIp, sourceIpValue, destinationIp, destinationIpValue, tlvs, tlvsAvailableValue);
    }
}
