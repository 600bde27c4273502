/*
 * Builds a vertical panel for one connection with a TLS section and a Last Will section, in the
 * same shape as the restrictions layout. Details appear only when the connection exists, reports
 * connected, and isTls or isHasWill is true; otherwise the section shows one placeholder label.
 * The client certificate is parsed with BouncyCastle, long cipher suite and topic texts are cut to
 * 25 characters with a popup for the full text, and the will payload is shown as a byte count.
 */
package app.help;

import app.persistence.ConnectionDetails;
import app.persistence.ConnectionInfo;

import com.hivemq.spi.annotations.NotNull;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Adds connection information for TLS connections to the client detail view. In addition, the connection info for a
 * possible Last Will of this client is added.
 *
 */
class TlsInfoLayout extends VerticalLayout {
    private final HelpPopups detailProvider;
    private final ConnectionDetails connection;
    /**
     * Guards every read of connection in the detail methods; when false, connection may be null
     * and is never read.
     */
    private final boolean available;

    TlsInfoLayout(final ConnectionInfo connection, final HelpPopups detailProvider) {
        this.connection = connection != null ? connection.getDetails() : null;
        this.available = connection != null && connection.isConnected();
        this.detailProvider = detailProvider;
        build();
    }

    private void build() {
        setSpacing(true);

        final VerticalLayout tlsContainer = buildTlsSection();
        final VerticalLayout lastWillContainer = buildLastWillSection();

        addComponents(tlsContainer, lastWillContainer);
    }

    @NotNull
    private VerticalLayout buildTlsSection() {
        final VerticalLayout container = new VerticalLayout();

        final HorizontalLayout headLayout = new HorizontalLayout();
        headLayout.setStyleName("hmq-info-heading");
        Label topInfoLabel = new Label("TLS");
        headLayout.addComponents(topInfoLabel, detailProvider.tlsHelp());
        container.addComponent(headLayout);

        if (available && connection.isTls()) {
            addTlsDetails(container);
        } else {
            final Label nativeLabel = new Label("no TLS information available");
            nativeLabel.setStyleName("hmq-key");
            container.addComponent(nativeLabel);
        }
        return container;
    }


    private void addTlsDetails(final VerticalLayout container) {
        // Labels
        final Label tlsVersion = new Label("TLS Version");
        final Label chipherSuite = new Label("Cipher Suite");
        final Label clientCertificate = new Label("X.509 client certificate");

        tlsVersion.setStyleName("hmq-key");
        chipherSuite.setStyleName("hmq-key");
        clientCertificate.setStyleName("hmq-key");

        // The raw certificate bytes are parsed with BouncyCastle's Certificate.getInstance; the
        // checks below treat a null result as no certificate.
        final Certificate cert = Certificate.getInstance(connection.getClientCertificate());

        // Info values
        final Label tlsVersionValue = new Label(connection.getTlsVersion());
        // The popup is built from the cipher suite before its null check below.
        final Window cipherSuitePopup = detailProvider.showTextPopup("Cipher Suite", connection.getCipherSuite());
        // Without a parsed certificate no popup exists, and createValueField gets a null window
        // together with a false flag.
        final Window certificatePopup = cert != null ? detailProvider.showCertificatePopup(cert) : null;
        // A null cipher suite shows a plain "not set" label; up to 25 characters show unchanged,
        // while a longer one, e.g. 40 characters, is cut to 22 characters plus "..." and the
        // "(show more)" flag is true.
        final Component cipherSuiteValue = connection.getCipherSuite() != null ? detailProvider.createValueField(connection.getCipherSuite().length() > 25, "(show more)", StringUtils.abbreviate(connection.getCipherSuite(), 25), cipherSuitePopup) : new Label("not set");
        final Component certificateValue = detailProvider.createValueField(cert != null, "(show certificate)", cert != null ? "present" : "not present", certificatePopup);

        tlsVersionValue.setStyleName("hmq-value");
        cipherSuiteValue.setStyleName("hmq-value");
        certificateValue.setStyleName("hmq-value");

        container.addComponents(tlsVersion, tlsVersionValue, chipherSuite, cipherSuiteValue, clientCertificate, certificateValue);
    }

    @NotNull
    private VerticalLayout buildLastWillSection() {
        VerticalLayout container = new VerticalLayout();
        container.setStyleName("hmq-sub-info");
        final HorizontalLayout headLayout = new HorizontalLayout();
        headLayout.setStyleName("hmq-info-heading");
        final Label topInfoLabel = new Label("Last Will");
        headLayout.addComponents(topInfoLabel, detailProvider.lwtHelp());
        container.addComponent(headLayout);

        // Last will details depend on isHasWill and a live connection, not on whether a
        // topic is set.
        if (available && connection.isHasWill()) {
            addLastWillDetails(container);
        } else {
            final Label nativeLabel = new Label("no last will available");
            nativeLabel.setStyleName("hmq-key");
            container.addComponent(nativeLabel);
        }
        return container;
    }

    private void addLastWillDetails(final VerticalLayout container) {
        // Labels
        final Label topic = new Label("Will Topic");
        final Label qos = new Label("Will QoS");
        final Label retain = new Label("Will Retained");
        final Label payload = new Label("Will Payload");

        topic.setStyleName("hmq-key");
        qos.setStyleName("hmq-key");
        retain.setStyleName("hmq-key");
        payload.setStyleName("hmq-key");

        // Info values
        final Window topicWindow = detailProvider.showTextPopup("LWT Topic", connection.getTopic());
        // Same 25-character rule as the cipher suite: a longer topic is abbreviated and the "(show
        // more)" flag is true.
        final Component topicValue = detailProvider.createValueField(connection.getTopic().length() > 25, "(show more)", StringUtils.abbreviate(connection.getTopic(), 25), topicWindow);
        // fromNumber maps the stored QoS number to a level; a null result shows "no quality of
        // service set".
        final HelpPopups.QosLevel willQos = HelpPopups.QosLevel.fromNumber(connection.getQos());
        final String willQosString = willQos != null ? willQos.toString() : "no quality of service set";
        final Label qosValue = new Label(willQosString);
        final Label retainedValue = new Label(connection.isRetain() ? "true" : "false");

        final byte[] bytes = connection.getPayload();
        final Window bytesWindow = detailProvider.showBytesPopup("LWT Payload", bytes);
        // The payload is shown by length, e.g. 12 bytes reads "12 bytes", and the "(show payload)"
        // flag is true only for a non-empty payload.
        final Component payloadValue = detailProvider.createValueField(bytes.length > 0, "(show payload)", Integer.toString(bytes.length) + " bytes", bytesWindow);

        topicValue.setStyleName("hmq-value");
        qosValue.setStyleName("hmq-value");
        retainedValue.setStyleName("hmq-value");

        container.addComponents(topic, topicValue, qos, qosValue, retain, retainedValue, payload, payloadValue);
    }


}
