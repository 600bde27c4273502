/*
 * Builds the Vaadin pieces that a client-detail view uses to explain and show MQTT client data:
 * help buttons with fixed explanatory text, modal pop-up windows for long text, raw bytes, X.509
 * certificates and PROXY protocol TLVs, value fields that open those windows, QoS labels, a
 * subscription grouping and a status legend. Each show*Popup method creates a styled modal window
 * through createPopupWindow, fills it with a layout from a private *PopupLayout builder and
 * returns it without opening it. createValueField is what opens such a window, through the UI held
 * in the ui field, so setUi must be called before any of its buttons is clicked. The certificate
 * pop-up splits into three column builders, and its extension column relies on initOidNames
 * filling oidNames before any rows are added. The nested QosLevel enum turns QoS numbers 0 to 2
 * into readable text for qosLabel.
 */
package app.help;

import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import proxy.ProxyTlv;

import session.SharedSubscriptionChecker;

import widgets.HelpButton;

import webui.controls.CloseWindowButton;
import webui.controls.CopyToClipboardButton;
import webui.controls.DownloadButton;

import app.webui.ThemeImages;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.jboss.resteasy.util.Hex;
import org.joda.time.LocalDateTime;

public class HelpPopups {

    /**
     * Joda-Time pattern used by certificateDetailsLayout to print the certificate's validity start
     * and end, for example "2021-03-04 17:05:09".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * UI that windows are added to when a createValueField button is clicked; it is read at click
     * time, not when the field is built, so it may be set after the field exists but must be
     * non-null before the click.
     */
    private UI ui;
    /**
     * Maps dotted OID strings to display names for extension rows; it is rebuilt as a new map on
     * every extensionsLayout call and is only read by addExtensionRows.
     */
    private Map<String, String> oidNames;

    /**
     * Builds the "Session" help button; each entry is a bold-style <font> heading, an HTML line
     * break and the description, and the entries are handed to the button in the order they should
     * appear.
     */
    @NotNull
    public HelpButton sessionHelp() {
        final HelpButton help = new HelpButton("Session");

        final String s1 = "<font>Session</font><br/> " + "An MQTT Session contains all the information about a specific client on a MQTT broker or MQTT broker cluster. It contains all the information to identify a client, the client's subscriptions, queued messages and its connection status. The lifetime of a session is determined by the parameter \"clean-session\" set to \"false\", which is set by the client when it connects to the broker. (see \"Clean Session\")";
        final String s2 = "<font>Client ID</font><br/> " + "The client identifier (ClientId) is an unique identifier of each MQTT client. The ClientId must be unique on a MQTT broker or a MQTT broker cluster.";
        final String s3 = "<font>Clean Session</font><br/> " + "A parameter which is set by the client on connection establishment. If set to \"true\", the client's session will be cleaned/deleted after each disconnect and no information is persisted.\n" + "If set to \"false\", the client's session is persisted after disconnect and can be continued if the client connects again. Publish messages with QoS 1 and 2 which are sent to the client while it is offline will be queued and delivered after the client connects again.";
        final String s4 = "<font>Offline Session TTL</font><br/> " + "Time To Live in seconds for this MQTT session. The timer starts when the client is disconnected. If the client does not connect again in this time window the client's session will be invalidated and all the information for the client, including subscriptions and queued messages, will be removed from the broker. The TTL does not apply while the client is connected.";
        final String s5 = "<font>Offline Message Queue Size</font><br/> " + "Current amount of queued messages with QoS 1 and 2 for this client, which are queued while a client with clean-session set to \"false\" is offline.";

        // The five entries are passed in one call, so their order here is the order of the help
        // text.
        help.addTextLines(s1, s2, s3, s4, s5);

        return help;
    }

    /**
     * Builds the "Connection" help button with eight heading-and-text entries in the same
     * <font>…<br/> form as the other help buttons.
     */
    @NotNull
    public HelpButton connectionHelp() {
        final HelpButton help = new HelpButton("Connection");

        final String s1 = "<font>Connection</font><br/> " + "The MQTT connection itself is always between one client and the broker, no client is connected to another client directly. The connection is initiated through a client sending a CONNECT message to the broker. The broker responds with a CONNACK and a status code. Once the connection is established, the broker will keep it open as long as the client doesn\u2019t send a disconnect command or it looses the connection.";
        final String s2 = "<font>Client IP</font><br/> " + "The network IP-Address of the client. Can be IPv4 or IPv6";
        final String s3 = "<font>Username/Password</font><br/> " + "Authentication information passed by the client as part of the MQTT connection establishment.";
        final String s4 = "<font>MQTT Version</font><br/> " + "The version of the used MQTT protocol";
        final String s5 = "<font>Connected/Disconnected Since</font><br/> " + "Timestamp from when the client's MQTT connection was last established/unestablished";
        final String s6 = "<font>Keep Alive</font><br/> " + "The keep alive is a time interval, which specifies the maximum allowed interval in which no MQTT message is sent from the client to the broker. If this interval is exceeded, the broker will disconnect the client. A client can send a MQTT PINGREQ message to the broker to keep the connection alive. The broker then responds with a PINGRESP message to signal to the client that the connection is still active.";
        final String s7 = "<font>Listener</font><br/> " + "The type of listener and its address over which the client is connected to the broker.";
        final String s8 = "<font>Connected Node</font><br/> " + "The unique identifier of the cluster node which the client is connected to";

        help.addTextLines(s1, s2, s3, s4, s5, s6, s7, s8);

        return help;
    }

    /**
     * Builds the "TLS" help button with four entries describing the TLS fields shown for a
     * connection.
     */
    @NotNull
    public HelpButton tlsHelp() {
        final HelpButton help = new HelpButton("TLS");

        final String s1 = "<font>TLS</font><br/> " + "TLS is a cryptographic protocol which uses a handshake mechanism to negotiate various parameters to create a secure connection between the client and the broker.";
        final String s2 = "<font>TLS Version</font><br/> " + "The TLS Version (eg. 1.0, 1.1, 1.2)";
        final String s3 = "<font>Cipher Suite</font><br/> " + "A cipher suite defines a key exchange algorithm, a bulk encryption algorithm, a message authentication code (MAC) algorithm, and a pseudo random function (PRF)";
        final String s4 = "<font>x509 Certificate</font><br/> " + "An X.509 certificate contains a public key and an identity (a hostname, or an organization, or an individual), and is either signed by a certificate authority or self-signed.";

        help.addTextLines(s1, s2, s3, s4);

        return help;
    }

    /**
     * Builds the "Last Will and Testament" help button; the first entry explains LWT and the other
     * four describe the will topic, QoS, retained flag and payload fields.
     */
    @NotNull
    public HelpButton lwtHelp() {
        final HelpButton help = new HelpButton("Last Will and Testament");

        final String s1 = "<font>Last Will and Testament (LWT) </font><br/> " + "It is used in MQTT to notify other clients about an ungracefully disconnected client. Each client can specify its last will message (a normal MQTT message with topic, retained flag, QoS and payload) when connecting to a broker. The broker will store the message until it detects that the client has disconnected ungracefully. If the client disconnect abruptly, the broker sends the message to all subscribed clients on the topic, which was specified in the last will message. The stored LWT message will be discarded if a client disconnects gracefully by sending a DISCONNECT message.";
        final String s2 = "<font>Will Topic</font><br/> " + "The LWTs topic";
        final String s3 = "<font>Will QoS</font><br/> " + "The quality of service level (0,1,2)";
        final String s4 = "<font>Will Retained</font><br/> " + "If the LWT message should have the retained flag set when it gets sent by the broker.";
        final String s5 = "<font>Will Payload</font><br/> " + "The payload of the message";

        help.addTextLines(s1, s2, s3, s4, s5);

        return help;
    }

    /**
     * Builds the "Restrictions" help button with three entries for the throughput and message size
     * limits.
     */
    @NotNull
    public HelpButton restrictionsHelp() {
        final HelpButton help = new HelpButton("Restrictions");

        final String s1 = "<font>Maximum Bytes Incoming Per Second</font><br/> " + "The maximum amount of incoming bytes per second";
        final String s2 = "<font>Maximum Bytes Outgoing Per Second</font><br/> " + "The maximum amount of outgoing bytes per second";
        final String s3 = "<font>Max Message Size</font><br/> " + "The maximum payload size in bytes for MQTT PUBLISH messages sent by this client";

        help.addTextLines(s1, s2, s3);

        return help;
    }

    /**
     * Builds the "Proxy Protocol" help button; its last entry explains the TLVs listed by
     * showProxyTlvPopup.
     */
    @NotNull
    public HelpButton proxyProtocolHelp() {
        final HelpButton help = new HelpButton("Proxy Protocol");

        final String s1 = "<font>Proxy Protocol</font><br/> " + "Provides a convenient way to safely transport connection information such as a client's address across multiple layers of NAT or TCP proxies.";
        final String s2 = "<font>Source IP/Port</font><br/> " + "The proxy's source (origin) IP-Address and Port";
        final String s3 = "<font>Destination IP/Port</font><br/> " + "The proxy's destination IP-Address and Port";
        final String s4 = "<font>Additional TLVs</font><br/> " + "Additional Type-Length-Values are (potentially cascaded) key-value pairs that carry arbitrary data like SSL X509 client certificate Common Names or the TLS version used by a client that connected to the proxy.";

        help.addTextLines(s1, s2, s3, s4);

        return help;
    }

    /**
     * Builds the "Subscriptions" help button with three entries for the topic and QoS columns.
     */
    @NotNull
    public HelpButton subscriptionsHelp() {
        final HelpButton help = new HelpButton("Subscriptions");

        final String s1 = "<font>Subscription</font><br/> " + "A Subscription consists of a topic and the QoS";
        final String s2 = "<font>Topic</font><br/> " + "The topic to subscribe to (eg. my/topic/to/subscribe)";
        final String s3 = "<font>QoS</font><br/> " + "The Quality of Service (QoS) level of the subscription (0,1,2)";

        help.addTextLines(s1, s2, s3);

        return help;
    }

    /**
     * Builds the "Shared Subscriptions" help button, which is the only one that adds an image
     * below its text.
     */
    @NotNull
    public HelpButton sharedSubscriptionsHelp() {
        final HelpButton help = new HelpButton("Shared Subscriptions");

        // Unlike the other help texts this entry has no <font> heading, because the button title
        // already names the subject.
        final String s1 = "With standard publish / subscribe mechanisms every subscriber gets its own copy of every message which matches the subscribed topic. When using shared subscriptions, each subscription group, which can be conceptually imagined as a virtual client, acts as proxy for multiple real subscribers at once. HiveMQ then selects one subscriber of the group and delivers the message.";

        help.addTextLines(s1);

        // The image is added straight to the button's content layout after addTextLines, so it
        // appears below the text entry.
        final VerticalLayout content = help.getContentLayout();

        final Image image = new Image();
        image.setSource(ThemeImages.sharedSubscriptionsResource);
        image.setStyleName("hmq-help-image");
        content.addComponent(image);

        return help;
    }

    /**
     * Returns a modal window holding a read-only text area with the given content; the caller
     * decides when to show it, for example by passing it to createValueField.
     */
    public Window showTextPopup(final String title, final String content) {
        final Window window = createPopupWindow();
        window.setContent(textPopupLayout(title, content, window));
        return window;
    }

    /**
     * Returns a modal window that shows the bytes as a UTF-8 string by default and lets the user
     * switch to hexadecimal or binary, copy them or download them as a file.
     */
    public Window showBytesPopup(final String title, final byte[] content) {
        final Window window = createPopupWindow();
        window.setContent(bytesPopupLayout(title, content, window));
        return window;
    }

    /**
     * Returns a modal window with three columns of certificate data: issuer fields, validity and
     * location details, and the extensions.
     */
    public Window showCertificatePopup(final Certificate certificate) {
        final Window window = createPopupWindow();
        window.setContent(certificatePopupLayout(certificate, window));
        return window;
    }

    /**
     * Returns a modal window listing each TLV's type name and its value.
     */
    public Window showProxyTlvPopup(final List<ProxyTlv> tlvs) {
        final Window window = createPopupWindow();
        window.setContent(proxyTlvPopupLayout(tlvs, window));
        return window;
    }

    /**
     * Builds a value display for a detail view; with showMore false it is only a styled label,
     * with showMore true it is a label plus a link-style button that opens the given window.
     */
    @NotNull
    public Component createValueField(final boolean showMore, final String caption, final String value, final Window window) {
        if (showMore) {
            final HorizontalLayout horizontalLayout = new HorizontalLayout();
            horizontalLayout.setStyleName("hmq-value");

            final Label label = new Label(value);

            final Button showMoreButton = new Button(caption);
            showMoreButton.setStyleName("hmq-link-button");
            showMoreButton.addStyleName("hmq-link-button-small");

            // The listener centres the window, adds it to the stored UI and brings it to the front
            // on every click, so the same window object can be reopened after being closed.
            showMoreButton.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(final Button.ClickEvent event) {
                    window.center();
                    ui.addWindow(window);
                    window.bringToFront();
                }
            });

            horizontalLayout.addComponents(label, showMoreButton);
            return horizontalLayout;
        } else {
            final Label label = new Label(value);
            label.setStyleName("hmq-value");
            return label;
        }
    }

    /**
     * Returns a label with the QoS description of the topic, such as "1 - at least once"; a topic
     * without a QoS, or with a QoS number outside 0 to 2, gets the text "No quality of service
     * set".
     */
    @NotNull
    public Label qosLabel(final Topic topic) {
        final Label qosLabel;
        if (topic.getQoS() != null) {
            final HelpPopups.QosLevel qosLevel = QosLevel.fromQoS(topic.getQoS());
            // fromQoS returns null when no QosLevel has the same number, which is why the fallback
            // text is needed here as well as in the null branch.
            qosLabel = new Label(qosLevel != null ? qosLevel.toString() : "No quality of service set");
        } else {
            qosLabel = new Label("No quality of service set");
        }
        return qosLabel;
    }

    /**
     * Splits the subscriptions into a "Shared" list and a "Single" list depending on whether the
     * checker finds a shared subscription for the topic string; both keys are always present, so
     * an empty input set gives two empty lists.
     */
    public Map<String, List<Topic>> groupSubscriptions(final Set<Topic> subscriptions, final SharedSubscriptionChecker checker) {
        final Map<String, List<Topic>> subscriptionGroups = new HashMap<>();

        final List<Topic> sharedSubscriptions = new ArrayList<>();
        final List<Topic> singleSubscriptions = new ArrayList<>();

        // Each topic goes into exactly one list, so the two lists together hold every element of
        // the input set.
        for (Topic topic : subscriptions) {
            if (checker.findSharedSubscription(topic.getTopic()) != null) {
                sharedSubscriptions.add(topic);
            } else {
                singleSubscriptions.add(topic);
            }
        }

        // Only the shared list is sorted, using Topic's natural order; the single list keeps the
        // iteration order of the input set.
        Collections.sort(sharedSubscriptions);

        subscriptionGroups.put("Shared", sharedSubscriptions);
        subscriptionGroups.put("Single", singleSubscriptions);

        return subscriptionGroups;
    }

    /**
     * Create the legend for the client status icons.
     *
     * @return the legend
     */
    public VerticalLayout createLegend() {
        // The legend is a header label above one horizontal row of four icon-and-text pairs.
        final VerticalLayout legendContent = new VerticalLayout();
        legendContent.setSizeFull();
        legendContent.setStyleName("hmq-legend");

        final HorizontalLayout horizontalStatusLayout = new HorizontalLayout();
        horizontalStatusLayout.setSpacing(true);
        horizontalStatusLayout.setSizeFull();

        // All four texts use the same long-text style; the pairs differ in the icon's colour class
        // and caption.
        final Label clientsConnectedLongLabel = new Label("connected, clean-session = false");
        final Label clientsConnectedCompactLabel = new Label("connected, clean-session = true");
        final Label clientsDisconnectedLongLabel = new Label("disconnected, clean-session = false");
        final Label clientsDisconnectedCompactLabel = new Label("disconnected, clean-session = true");
        clientsConnectedLongLabel.setStyleName("hmq-legend-text-long");
        clientsConnectedCompactLabel.setStyleName("hmq-legend-text-long");
        clientsDisconnectedLongLabel.setStyleName("hmq-legend-text-long");
        clientsDisconnectedCompactLabel.setStyleName("hmq-legend-text-long");

        final Label longGreenClientIcon = new Label();
        final Label compactGreenClientIcon = new Label();
        final Label longRedClientIcon = new Label();
        final Label compactRedClientIcon = new Label();

        // Icons for clean-session = true get the caption "C", the ones for clean-session = false
        // get an empty caption; green marks connected and red disconnected.
        longGreenClientIcon.setCaption("");
        compactGreenClientIcon.setCaption("C");
        longRedClientIcon.setCaption("");
        compactRedClientIcon.setCaption("C");

        longGreenClientIcon.setStyleName("hmq-client-icon-small");
        longGreenClientIcon.addStyleName("hmq-client-icon-green");
        compactGreenClientIcon.setStyleName("hmq-client-icon-small");
        compactGreenClientIcon.addStyleName("hmq-client-icon-green");
        longRedClientIcon.setStyleName("hmq-client-icon-small");
        longRedClientIcon.addStyleName("hmq-client-icon-red");
        compactRedClientIcon.setStyleName("hmq-client-icon-small");
        compactRedClientIcon.addStyleName("hmq-client-icon-red");

        // Order matters here: each icon directly precedes the text it explains, giving
        // connected-false, connected-true, disconnected-false, disconnected-true.
        horizontalStatusLayout.addComponents(longGreenClientIcon, clientsConnectedLongLabel, compactGreenClientIcon, clientsConnectedCompactLabel, longRedClientIcon, clientsDisconnectedLongLabel, compactRedClientIcon, clientsDisconnectedCompactLabel);

        final Label legendHeader = new Label("Legend");
        legendHeader.setStyleName("hmq-legend-head");

        legendContent.addComponents(legendHeader, horizontalStatusLayout);

        return legendContent;
    }

    /**
     * Every pop-up window starts from this: modal, closable, and fixed in size and position, so
     * the user has to close it before using the page again.
     */
    @NotNull
    private Window createPopupWindow() {
        final Window window = new Window();
        window.setStyleName("hmq-help");
        window.addStyleName("hmq-show-more");
        window.setClosable(true);
        window.setResizable(false);
        window.setModal(true);
        window.setDraggable(false);
        return window;
    }

    /**
     * Builds the text pop-up layout from top to bottom: a title bar with info icon, title and
     * close icon, a "Content" key with the text, and a row with copy and OK buttons.
     */
    @NotNull
    private VerticalLayout textPopupLayout(String title, String content, final Window window) {
        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setStyleName("hmq-popup-layout");

        final Label titleLabel = new Label(title);
        final Label keyLabel = new Label("Content");

        final TextArea textValue = new TextArea();
        final CopyToClipboardButton copyButton = new CopyToClipboardButton();
        // Two close buttons are made for the same window: this bottom OK button, constructed with
        // false, and the title-bar one below, constructed with true.
        final CloseWindowButton closeButton = new CloseWindowButton(window, false, "OK");

        final HorizontalLayout popupTitleLayout = new HorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");

        final Label infoIcon = new Label();
        infoIcon.setIcon(FontAwesome.INFO_CIRCLE);
        infoIcon.setStyleName("hmq-clients-help-head");

        titleLabel.setStyleName("hmq-clients-help-head");

        final CloseWindowButton closeIconButton = new CloseWindowButton(window, true, "OK");

        popupTitleLayout.addComponents(infoIcon, titleLabel, closeIconButton);

        keyLabel.setStyleName("hmq-key");

        textValue.setValue(content);
        textValue.setStyleName("hmq-popup-textarea");
        // Disabling the text area makes it a read-only display of the content; the copy button is
        // the way to take the text out.
        textValue.setEnabled(false);

        VerticalLayout subtitleLayout = new VerticalLayout();
        subtitleLayout.setStyleName("hmq-show-more-content");
        subtitleLayout.addComponents(keyLabel, textValue);

        final HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.setSizeFull();
        buttonLayout.setStyleName("hmq-confirm-buttons");

        buttonLayout.addComponents(copyButton, closeButton);
        buttonLayout.setComponentAlignment(copyButton, Alignment.MIDDLE_LEFT);
        buttonLayout.setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);

        layout.addComponents(popupTitleLayout, subtitleLayout, buttonLayout);

        return layout;
    }

    /**
     * Builds the bytes pop-up: the title bar, a "Show as" combo box that picks the display format,
     * the content text area, and copy, download and OK buttons.
     */
    @NotNull
    private VerticalLayout bytesPopupLayout(String title, byte[] content, final Window window) {
        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setStyleName("hmq-popup-layout");

        final Label titleLabel = new Label(title);
        Label keyLabel = new Label("Show as");

        final ComboBox contentFormatComboBox = new ComboBox();

        final Label valueLabel = new Label("Content");
        final TextArea textValue = new TextArea();

        final CopyToClipboardButton copyButton = new CopyToClipboardButton();
        // The download file name is the lower-cased title with spaces replaced by underscores plus
        // ".dat", for example the title "Will Payload" gives "will_payload.dat".
        final DownloadButton downloadButton = new DownloadButton(title.toLowerCase().replace(" ", "_").trim() + ".dat", content);
        final CloseWindowButton closeButton = new CloseWindowButton(window, false, "OK");


        final HorizontalLayout popupTitleLayout = new HorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");

        final Label infoIcon = new Label();
        infoIcon.setIcon(FontAwesome.INFO_CIRCLE);
        infoIcon.setStyleName("hmq-clients-help-head");

        titleLabel.setStyleName("hmq-clients-help-head");

        final CloseWindowButton closeIconButton = new CloseWindowButton(window, true, "OK");


        popupTitleLayout.addComponents(infoIcon, titleLabel, closeIconButton);

        keyLabel.setStyleName("hmq-key");

        // The three item strings must match the case labels in bindContentFormat exactly, since
        // the listener switches on the selected string.
        contentFormatComboBox.addItems("UTF-8 String", "Hexadecimal", "Binary");
        contentFormatComboBox.setStyleName("hmq-content-combobox");
        // The default value is set before bindContentFormat adds its listener, so this selection
        // does not trigger it; the text area gets its first value explicitly further down.
        contentFormatComboBox.setValue("UTF-8 String");
        // With null selection and typing both disabled, the only values the listener can receive
        // are the three items added above.
        contentFormatComboBox.setNullSelectionAllowed(false);
        contentFormatComboBox.setTextInputAllowed(false);

        // The hexadecimal and binary forms are computed once here from content, not on each change
        // of the combo box.
        bindContentFormat(content, contentFormatComboBox, textValue);

        valueLabel.setStyleName("hmq-key");

        // Initial text matching the "UTF-8 String" selection, because the listener has not fired
        // for it.
        textValue.setValue(new String(content, StandardCharsets.UTF_8));
        textValue.setStyleName("hmq-popup-textarea");
        textValue.setEnabled(false);

        VerticalLayout subtitleLayout = new VerticalLayout();
        subtitleLayout.setStyleName("hmq-show-more-content");
        // The empty Label acts as a spacer between the format chooser and the "Content" key.
        subtitleLayout.addComponents(keyLabel, contentFormatComboBox, new Label(), valueLabel, textValue);

        final HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSizeFull();
        buttonLayout.setSpacing(true);
        buttonLayout.setSizeFull();
        buttonLayout.setStyleName("hmq-confirm-buttons");

        buttonLayout.addComponents(copyButton, downloadButton, closeButton);
        buttonLayout.setComponentAlignment(copyButton, Alignment.MIDDLE_LEFT);
        buttonLayout.setComponentAlignment(downloadButton, Alignment.MIDDLE_CENTER);
        buttonLayout.setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);

        layout.addComponents(popupTitleLayout, subtitleLayout, buttonLayout);
        return layout;
    }

    /**
     * Builds the certificate pop-up: a title bar, a row of three columns filled by
     * issuerInfoLayout, certificateDetailsLayout and extensionsLayout, and an OK button.
     */
    @NotNull
    private VerticalLayout certificatePopupLayout(final Certificate certificate, final Window window) {
        // The extra window style is added here, not in createPopupWindow, so only certificate
        // pop-ups get it.
        window.addStyleName("hmq-popup-certificate");

        final VerticalLayout certificateDetailsPopupLayout = new VerticalLayout();
        certificateDetailsPopupLayout.setSpacing(true);
        certificateDetailsPopupLayout.setStyleName("hmq-popup-layout");

        final Label certificateTitleLabel = new Label("Client Certificate");
        certificateTitleLabel.setStyleName("hmq-clients-help-head");
        final HorizontalLayout popupTitleLayout = new HorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");

        final Label popupTitleInfoIcon = new Label();
        popupTitleInfoIcon.setIcon(FontAwesome.INFO_CIRCLE);
        popupTitleInfoIcon.setStyleName("hmq-clients-help-head");

        final CloseWindowButton popupTitleCloseIconButton = new CloseWindowButton(window, true, "OK");

        popupTitleLayout.addComponents(popupTitleInfoIcon, certificateTitleLabel, popupTitleCloseIconButton);

        final HorizontalLayout certificateDetails = new HorizontalLayout();
        certificateDetails.setStyleName("hmq-popup-content");
        certificateDetails.setSizeFull();
        certificateDetails.setSpacing(true);

        // extensionsLayout is the one that fills oidNames, so the three column builders must stay
        // in this call path for extension names to resolve.
        final VerticalLayout issuerInfo = issuerInfoLayout(certificate);
        final VerticalLayout certificateInfo = certificateDetailsLayout(certificate);
        final VerticalLayout extensions = extensionsLayout(certificate);

        certificateDetails.addComponents(issuerInfo, certificateInfo, extensions);
        // The expand ratios add up to 1.0, giving the columns 33 %, 27 % and 40 % of the spare
        // width.
        certificateDetails.setExpandRatio(issuerInfo, 0.33f);
        certificateDetails.setExpandRatio(certificateInfo, 0.27f);
        certificateDetails.setExpandRatio(extensions, 0.4f);

        final CloseWindowButton closeButton = new CloseWindowButton(window, false, "OK");

        final HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSizeFull();
        buttonLayout.setSpacing(true);
        buttonLayout.setSizeFull();
        buttonLayout.setStyleName("hmq-confirm-buttons");

        buttonLayout.addComponents(closeButton);
        buttonLayout.setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);

        certificateDetailsPopupLayout.addComponents(popupTitleLayout, certificateDetails, buttonLayout);
        return certificateDetailsPopupLayout;
    }

    /**
     * Builds the TLV pop-up: a title bar, the list from tlvLayout, and an OK button at the bottom
     * right.
     */
    @NotNull
    private VerticalLayout proxyTlvPopupLayout(final List<ProxyTlv> tlvs, final Window window) {
        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setStyleName("hmq-popup-layout");

        final Label title = new Label("Proxy Protocol TLVs");
        title.setStyleName("hmq-clients-help-head");
        final HorizontalLayout popupTitleLayout = new HorizontalLayout();
        popupTitleLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        popupTitleLayout.setStyleName("hmq-popup-title");

        final Label popupTitleInfoIcon = new Label();
        popupTitleInfoIcon.setIcon(FontAwesome.INFO_CIRCLE);
        popupTitleInfoIcon.setStyleName("hmq-clients-help-head");

        final CloseWindowButton popupTitleCloseIconButton = new CloseWindowButton(window, true, "OK");

        popupTitleLayout.addComponents(popupTitleInfoIcon, title, popupTitleCloseIconButton);

        // The style is set on the returned layout, overriding any style name tlvLayout might have
        // set.
        final VerticalLayout tlvLayout = tlvLayout(tlvs);
        tlvLayout.setStyleName("hmq-popup-content");

        final CloseWindowButton closeButton = new CloseWindowButton(window, false, "OK");

        final HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSizeFull();
        buttonLayout.setSpacing(true);
        buttonLayout.setSizeFull();
        buttonLayout.setStyleName("hmq-confirm-buttons");

        buttonLayout.addComponents(closeButton);
        buttonLayout.setComponentAlignment(closeButton, Alignment.MIDDLE_RIGHT);

        layout.addComponents(popupTitleLayout, tlvLayout, buttonLayout);
        return layout;
    }

    /**
     * Adds a key label with the TLV type's enum name and a value label below it for each TLV in
     * list order; an empty list gives an empty layout.
     */
    private VerticalLayout tlvLayout(final List<ProxyTlv> tlvs) {
        final VerticalLayout layout = new VerticalLayout();
        for (ProxyTlv tlv : tlvs) {
            final byte[] rawValue = tlv.getValue();
            final HAProxyTLV.Type type = tlv.getType();

            final Label keyLabel = new Label(type.name());
            // The raw value bytes are decoded with the platform default charset, not with UTF-8 as
            // in the bytes pop-up.
            final Label valueLabel = new Label(new String(rawValue));
            keyLabel.setStyleName("hmq-key");
            valueLabel.setStyleName("hmq-value");
            layout.addComponents(keyLabel, valueLabel);
        }
        return layout;
    }

    /**
     * Builds the "General" column from the issuer's distinguished name: common name, organization,
     * organizational unit, plus the certificate serial number.
     */
    @NotNull
    private VerticalLayout issuerInfoLayout(final Certificate certificate) {
        final X500Name issuer = certificate.getIssuer();
        final RDN[] ou = issuer.getRDNs(BCStyle.OU);
        final RDN[] o = issuer.getRDNs(BCStyle.O);
        final RDN[] cn = issuer.getRDNs(BCStyle.CN);

        // For each attribute only the first RDN with that type and its first value are shown; if
        // the issuer name lacks the attribute the value is an empty string, so the label is still
        // added.
        final String orgUnit = ou.length > 0 ? IETFUtils.valueToString(ou[0].getFirst().getValue()) : "";
        final String org = o.length > 0 ? IETFUtils.valueToString(o[0].getFirst().getValue()) : "";
        final String commonName = cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : "";
        // The serial number is printed in decimal through the number's toString.
        final String serial = certificate.getSerialNumber().toString();

        final VerticalLayout issuerInfoDetails = new VerticalLayout();

        final HorizontalLayout titleLayout = new HorizontalLayout();
        final Label title = new Label("General");

        titleLayout.setStyleName("hmq-info-heading");
        titleLayout.addComponent(title);

        final Label cnKey = new Label("Common Name");
        final Label oKey = new Label("Organization");
        final Label ouKey = new Label("Organizational Unit");
        final Label serialKey = new Label("Serial");
        cnKey.setStyleName("hmq-key");
        oKey.setStyleName("hmq-key");
        ouKey.setStyleName("hmq-key");
        serialKey.setStyleName("hmq-key");

        final Label cnValue = new Label(commonName);
        final Label oValue = new Label(org);
        final Label ouValue = new Label(orgUnit);
        final Label serialValue = new Label(serial);
        cnValue.setStyleName("hmq-value");
        oValue.setStyleName("hmq-value");
        ouValue.setStyleName("hmq-value");
        serialValue.setStyleName("hmq-value");

        issuerInfoDetails.addComponents(titleLayout, cnKey, cnValue, oKey, oValue, ouKey, ouValue, serialKey, serialValue);
        return issuerInfoDetails;
    }

    /**
     * Builds the second column with the X.509 version, the validity period and the country and
     * state attributes, which are read from the issuer name like the first column.
     */
    @NotNull
    private VerticalLayout certificateDetailsLayout(final Certificate certificate) {
        final X500Name issuer = certificate.getIssuer();
        // Missing C or ST attributes give empty strings in the same way as in issuerInfoLayout.
        final RDN[] c = issuer.getRDNs(BCStyle.C);
        final RDN[] st = issuer.getRDNs(BCStyle.ST);

        final String country = c.length > 0 ? IETFUtils.valueToString(c[0].getFirst().getValue()) : "";
        final String state = st.length > 0 ? IETFUtils.valueToString(st[0].getFirst().getValue()) : "";

        final VerticalLayout certificatDetails = new VerticalLayout();

        final HorizontalLayout titleLayout = new HorizontalLayout();
        // The heading label of this column is created without text, so the column lines up under
        // an empty heading.
        final Label title = new Label();

        titleLayout.setStyleName("hmq-info-heading");
        titleLayout.addComponent(title);

        final Label versionKey = new Label("X.509 Version");
        final Label validFromKey = new Label("Valid from");
        final Label validToKey = new Label("Valid until");
        final Label countryKey = new Label("Country");
        final Label stateKey = new Label("State");

        versionKey.setStyleName("hmq-key");
        validFromKey.setStyleName("hmq-key");
        validToKey.setStyleName("hmq-key");
        countryKey.setStyleName("hmq-key");
        stateKey.setStyleName("hmq-key");

        // Concatenating with "" turns the int version number into the label text.
        final Label versionValue = new Label("" + certificate.getVersionNumber());
        // The certificate's start and end times are turned into java.util.Date values, then into
        // Joda LocalDateTime in the default time zone, and printed with DATE_FORMAT.
        final Label validFromValue = new Label(LocalDateTime.fromDateFields(certificate.getStartDate().getDate()).toString(DATE_FORMAT));
        final Label validToValue = new Label(LocalDateTime.fromDateFields(certificate.getEndDate().getDate()).toString(DATE_FORMAT));
        final Label countryValue = new Label(country);
        final Label stateValue = new Label(state);

        versionValue.setStyleName("hmq-value");
        validFromValue.setStyleName("hmq-value");
        validToValue.setStyleName("hmq-value");
        countryValue.setStyleName("hmq-value");
        stateValue.setStyleName("hmq-value");

        certificatDetails.addComponents(titleLayout, versionKey, versionValue, validFromKey, validFromValue, validToKey, validToValue, countryKey, countryValue, stateKey, stateValue);
        return certificatDetails;
    }

    /**
     * Builds the "Extensions" column with a key and value row per extension, critical extensions
     * first and then non-critical ones.
     */
    @NotNull
    private VerticalLayout extensionsLayout(final Certificate certificate) {
        // Must run before addExtensionRows, because the rows read their names from oidNames.
        initOidNames();
        final VerticalLayout extensionsLayout = new VerticalLayout();

        final HorizontalLayout extensionsTitleLayout = new HorizontalLayout();
        final Label extensionsTitle = new Label("Extensions");

        extensionsTitleLayout.setStyleName("hmq-info-heading");
        extensionsTitleLayout.addComponent(extensionsTitle);
        extensionsLayout.addComponent(extensionsTitleLayout);

        // A certificate without an extensions block gets a single "No extensions found" line and
        // the method returns early, so the code after this only runs with extensions present.
        final Extensions extensions = certificate.getTBSCertificate().getExtensions();
        if (extensions == null) {
            final Label noExtensions = new Label("No extensions found");
            noExtensions.setStyleName("hmq-value");
            extensionsLayout.addComponent(noExtensions);
            return extensionsLayout;
        }

        // The OID arrays can be empty, in which case addExtensionRows adds nothing for that group.
        final ASN1ObjectIdentifier[] critical = extensions.getCriticalExtensionOIDs();
        final ASN1ObjectIdentifier[] nonCritical = extensions.getNonCriticalExtensionOIDs();

        addExtensionRows(certificate, extensionsLayout, critical);
        addExtensionRows(certificate, extensionsLayout, nonCritical);

        return extensionsLayout;
    }

    /**
     * Adds one key and value pair per OID; the key text is the name looked up in oidNames by the
     * dotted OID string, and an OID not in the map gives a null lookup result.
     */
    private void addExtensionRows(final Certificate certificate, final VerticalLayout extensionsLayout, final ASN1ObjectIdentifier[] ids) {
        for (ASN1ObjectIdentifier id : ids) {
            final Label key = new Label(oidNames.get(id.getId()));
            final Label valueLabel = new Label(extensionValue(certificate, id));
            key.setStyleName("hmq-key");
            valueLabel.setStyleName("hmq-value");
            extensionsLayout.addComponents(key, valueLabel);
        }
    }

    /**
     * Reads the extension again from the certificate's TBS part, parses its value and shows the
     * printed form of the ASN.1 primitive.
     */
    private String extensionValue(final Certificate certificate, final ASN1ObjectIdentifier identifier) {
        return certificate.getTBSCertificate().getExtensions().getExtensionParsedValue(identifier).toASN1Primitive().toString();
    }

    /**
     * Display names for common X.509 extension OIDs.
     */
    private void initOidNames() {
        // A new map is built on each call, so oidNames always holds exactly these nine entries
        // after initOidNames runs.
        oidNames = new HashMap<>();
        oidNames.put("2.5.29.14", "Subject Key Identifier");
        oidNames.put("2.5.29.15", "Key Usage");
        oidNames.put("2.5.29.17", "Subject Alternative Name");
        oidNames.put("2.5.29.19", "Basic Constraints");
        oidNames.put("2.5.29.20", "CRL Number");
        oidNames.put("2.5.29.31", "CRL Distribution Points");
        oidNames.put("2.5.29.32", "Certificate Policies");
        oidNames.put("2.5.29.35", "Authority Key Identifier");
        oidNames.put("2.5.29.37", "Extended Key Usage");
    }

    /**
     * Precomputes the hexadecimal and binary text of content and adds a listener that puts the
     * form chosen in the combo box into the text area.
     */
    private void bindContentFormat(final byte[] content, final ComboBox contentFormatComboBox, final TextArea textValue) {
        final String hex = Hex.encodeHex(content);
        final StringBuilder hexBuilder = new StringBuilder();
        // Steps two characters at a time, since each byte is two hex digits, and follows each pair
        // with a space, so the result ends with a trailing space.
        for (int i = 0; i < hex.length(); i = i + 2) {
            hexBuilder.append(hex.substring(i, i + 2));
            hexBuilder.append(" ");
        }

        final StringBuilder binaryBuilder = new StringBuilder();
        for (byte b : content) {
            // Masking with 0xFF reads the byte as unsigned before printing, then the number is
            // padded to 8 digits with zeros; for example 10 prints as "1010" and becomes
            // "00001010", and the byte -1 becomes 255, "11111111", not a 32-bit string.
            binaryBuilder.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
            binaryBuilder.append(" ");
        }

        contentFormatComboBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                // The cast is safe for this combo box, since it only holds the three strings added
                // in bytesPopupLayout.
                switch ((String) event.getProperty().getValue()) {
                    case "Hexadecimal":
                        textValue.setValue(hexBuilder.toString());
                        break;
                    case "Binary":
                        textValue.setValue(binaryBuilder.toString());
                        break;
                    // The UTF-8 case shares the default branch, so any other value also shows the
                    // decoded string.
                    case "UTF-8 String":
                    default:
                        textValue.setValue(new String(content, StandardCharsets.UTF_8));
                }
            }
        });

    }

    /**
     * Returns the UI that createValueField buttons open windows in.
     */
    public UI getUi() {
        return ui;
    }

    /**
     * Sets the UI that show-more buttons add their windows to.
     */
    public void setUi(final UI ui) {
        this.ui = ui;
    }

    /**
     * Pairs each MQTT QoS level with a readable description and its number 0, 1 or 2; toString
     * returns the description, which is what qosLabel shows.
     */
    public enum QosLevel {
        QOS_0("0 - at most once", 0),
        QOS_1("1 - at least once", 1),
        QOS_2("2 - exactly once", 2);

        private final String description;
        private final int qosNumber;

        /**
         * The number given here is what all three lookup methods compare against.
         */
        QosLevel(final String description, final int qos) {
            this.description = description;
            qosNumber = qos;
        }

        public int getQosNumber() {
            return qosNumber;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Returns the level with the given number, or null for any number other than 0, 1 or 2.
         */
        @Nullable
        public static QosLevel fromNumber(final int qosNumber) {
            for (QosLevel qos : QosLevel.values()) {
                if (qos.getQosNumber() == qosNumber) {
                    return qos;
                }
            }
            return null;
        }

        /**
         * Finds the HiveMQ QoS with the same number as the level; qosLevel must be non-null
         * because its number is read at once.
         */
        @Nullable
        public static QoS toQoS(final QosLevel qosLevel) {
            for (QoS qos : QoS.values()) {
                if (qos.getQosNumber() == qosLevel.getQosNumber()) {
                    return qos;
                }
            }
            return null;
        }

        /**
         * Finds the level with the same number as the HiveMQ QoS, or null if none matches; qos
         * must be non-null, which qosLabel checks before calling.
         */
        @Nullable
        public static QosLevel fromQoS(final QoS qos) {
            for (QosLevel qosLevel : QosLevel.values()) {
                if (qosLevel.getQosNumber() == qos.getQosNumber()) {
                    return qosLevel;
                }
            }
            return null;
        }
    }
}
