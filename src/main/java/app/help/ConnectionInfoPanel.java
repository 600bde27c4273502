/*
 * Builds the "Connection" block of a client's info view from ClientData. The constructor copies
 * the connection details, a connected flag and the session details into final fields, turning a
 * missing connection or session into null or not connected. It then calls buildLayout once.
 * buildLayout always adds the title row first and then exactly one body: the credential rows, a
 * refresh warning, or a "no information" line. buildCredentials reads credentials and session
 * without null checks, so it runs only on the branch where the session is active and the
 * connection reports connected.
 */
package app.help;

import app.persistence.ClientData;
import app.persistence.ConnectionDetails;
import app.persistence.SessionDetails;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.commons.lang3.StringUtils;

class ConnectionInfoPanel extends VerticalLayout {

    private final ConnectionDetails credentials;
    private final boolean connected;
    private final SessionDetails session;
    private final HelpPopups popups;

    ConnectionInfoPanel(ClientData data, HelpPopups popups) {
        // Null when ClientData has no connection. Only buildCredentials reads it, and that runs
        // only when a connection exists and is connected.
        this.credentials = (data.getConnection() != null) ? data.getConnection().getDetails() : null;
        // False both when the connection is absent and when it exists but is not connected, so the
        // warning branch covers both cases.
        this.connected = (data.getConnection() != null) && data.getConnection().isConnected();
        this.session = (data.getSession() != null) ? data.getSession().getSessionDetails() : null;
        this.popups = popups;
        buildLayout();
    }

    private void buildLayout() {

        final HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setStyleName("hmq-info-heading");


        final Label connectionTitle = new Label("Connection");

        // The title row is added before the branch, so it appears above every one of the three
        // bodies.
        titleLayout.addComponents(connectionTitle, popups.connectionHelp());
        addComponent(titleLayout);

        //if session is active but connection is missing show a warning asking the user to refresh the page
        if (session != null && session.isActive() && connected) {
            // On this branch session is non-null, and connected being true implies getConnection()
            // was non-null, which buildCredentials relies on.
            buildCredentials();
        } else if (session != null && session.isActive() && !connected) {
            HorizontalLayout warnLayout = new HorizontalLayout();
            warnLayout.addStyleName("hmq-icon-text-warning");
            Label warnLabel = new Label("connection information could not be loaded at the moment. Please refresh page to try again");
            warnLabel.setStyleName("hmq-key");
            Label warn = new Label();
            warn.setIcon(FontAwesome.WARNING);
            warnLayout.addComponents(warn, warnLabel);
            addComponent(warnLayout);
        } else {
            // Reached whenever the session is missing or not active, whatever the connection state.
            Label noInfo = new Label("no connection information available");
            noInfo.setStyleName("hmq-key");
            addComponent(noInfo);
        }



    }

    /**
     * Adds seven caption/value pairs straight into this vertical layout, each caption directly
     * followed by its value.
     */
    private void buildCredentials() {

        Label clientIpCaption = new Label("Client IP");
        Label usernameCaption = new Label("Username");
        Label passwordCaption = new Label("Password");
        Label protocolCaption = new Label("MQTT Version");
        Label keepAliveCaption = new Label("Keep-Alive");
        Label listenerCaption = new Label("Listener");
        Label nodeCaption = new Label("Connected Node");


        clientIpCaption.setStyleName("hmq-key");
        usernameCaption.setStyleName("hmq-key");
        passwordCaption.setStyleName("hmq-key");
        protocolCaption.setStyleName("hmq-key");
        keepAliveCaption.setStyleName("hmq-key");
        listenerCaption.setStyleName("hmq-key");
        nodeCaption.setStyleName("hmq-key");


        final Label clientIpValue = new Label(credentials.getClientIp());

        final String username = credentials.getUsername();
        // Usernames longer than 30 characters get a popup with the full text. A null username gets
        // no popup.
        boolean createUserPopup = (username != null) && username.length() > 30;
        // The password row depends on the password flag. The shown value is masked, and the
        // popup shows the password bytes.
        boolean createPwdPopup = credentials.isHasPassword();
        final Window userPopup = (createUserPopup) ? popups.showTextPopup("Username", username) : null;
        final Window pwdPopup = (createPwdPopup) ? popups.showBytesPopup("Password", credentials.getPassword()) : null;


        // StringUtils.abbreviate leaves strings of up to 30 characters unchanged and otherwise
        // keeps 27 characters plus "...". A 40-character name therefore shows as 30 characters,
        // with the full name in the popup. A null username shows "not present".
        Component usernameValue = popups.createValueField(createUserPopup, "(show more)",  (username != null) ? StringUtils.abbreviate(username, 30) : "not present", userPopup);
        // Without the password flag, no popup window is created, null is passed, and the text
        // reads "not present".
        Component passwordValue = popups.createValueField(createPwdPopup, "(show password)", (createPwdPopup) ? "******" : "not present", pwdPopup);

        Label protocolValue = new Label(credentials.getProtocolVersion());

        // The keep-alive value is concatenated as is, so 60 shows as "60 seconds".
        Label keepAliveValue = new Label(credentials.getKeepAlive() + " seconds");

        // Reads as name at address:port. Java string concatenation prints any null part as the
        // text null.
        String listener = credentials.getListenerName() + " at " + credentials.getBindAddress() + ":" + credentials.getPort();
        Label listenerValue = new Label(listener);

        // The node id comes from the session details, not the connection, which is one reason this
        // branch needs a non-null session.
        Label nodeValue = new Label(session.getNodeId());


        clientIpValue.setStyleName("hmq-value");
        usernameValue.setStyleName("hmq-value");
        passwordValue.setStyleName("hmq-value");
        protocolValue.setStyleName("hmq-value");
        keepAliveValue.setStyleName("hmq-value");
        listenerValue.setStyleName("hmq-value");
        nodeValue.setStyleName("hmq-value");


        // The argument order is the display order, each caption followed by its value.
        this.addComponents(clientIpCaption, clientIpValue, usernameCaption, usernameValue, passwordCaption, passwordValue, protocolCaption, protocolValue, keepAliveCaption, keepAliveValue, listenerCaption, listenerValue, nodeCaption, nodeValue);
    }
}
