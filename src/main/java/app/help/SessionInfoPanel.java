/*
 * Builds the "Session" block of a client's info view from SessionDetails. The constructor stores
 * the session and HelpPopups and calls buildLayout once. buildLayout adds a title row and then
 * caption/value pairs in display order. The session must be non-null, because buildLayout reads it
 * without checks as it builds the captions.
 */
package app.help;

import app.persistence.SessionDetails;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

import widgets.HelpButton;

class SessionInfoPanel extends VerticalLayout {

    private final SessionDetails session;
    private final HelpPopups popups;

    SessionInfoPanel(SessionDetails session, HelpPopups popups) {
        this.session = session;
        this.popups = popups;
        buildLayout();
    }

    private void buildLayout() {

        final HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setStyleName("hmq-info-heading");

        final Label sessionTitle = new Label("Session");
        final HelpButton sessionHelp = popups.sessionHelp();

        titleLayout.addComponents(sessionTitle, sessionHelp);

        addComponent(titleLayout);

        Label clientIDCaption = new Label("Client identifier");
        Label cleanSessionCaption = new Label("clean-session");
        Label creationCaption = new Label("Session created at");
        // The caption follows the session state. The value below is the last-seen time in both
        // cases.
        Label sinceCaption = new Label((session.isActive()) ? "Connected since" : "Disconnected since");
        Label ttlCaption = new Label("Offline Session TTL");
        Label queueCaption = new Label("Offline message queue size");


        clientIDCaption.setStyleName("hmq-key");
        cleanSessionCaption.setStyleName("hmq-key");
        creationCaption.setStyleName("hmq-key");
        sinceCaption.setStyleName("hmq-key");
        ttlCaption.setStyleName("hmq-key");
        queueCaption.setStyleName("hmq-key");


        final String clientId = session.getClientId();
        // The popup is created for every client identifier, even one short enough to show in full.
        final Window clientIdPopup = popups.showTextPopup("Client identifier", clientId);


        // Identifiers of up to 27 characters show unchanged. A 28-character one shows its first 24
        // characters plus "...", and its "(show more)" link leads to the full text in the popup. A
        // null clientId fails at length().
        Component clientIDValue = popups.createValueField(clientId.length() > 27, "(show more)", StringUtils.abbreviate(clientId, 27), clientIdPopup);

        Label cleanSessionValue = new Label((session.isCleanStart()) ? "true" : "false");
        // Zero or negative times print "not present". Positive values are read as epoch
        // milliseconds and formatted in the JVM default time zone.
        Label creationValue = new Label((session.getCreationTime() > 0) ? new LocalDateTime(session.getCreationTime()).toString("yyyy-MM-dd HH:mm:ss") : "not present");
        Label sinceValue = new Label((session.getLastSeen() > 0) ? new LocalDateTime(session.getLastSeen()).toString("yyyy-MM-dd HH:mm:ss") : "not present");

        if (true) {
            creationValue.setVisible(false);
            creationCaption.setVisible(false);
        }

        int sessionExpiry = session.getSessionExpiry();
        // A negative expiry prints "unlimited". Otherwise the number is printed as is, so 0 gives
        // "0 seconds" and 3600 gives "3600 seconds".
        Label ttlValue = new Label((sessionExpiry < 0) ? "unlimited" : sessionExpiry + " seconds");

        long messageCount = session.getMessageCount();

        // The count is printed as is, so 0 reads "0 messages".
        Label queueValue = new Label(messageCount + " messages");


        cleanSessionValue.setStyleName("hmq-value");
        creationValue.setStyleName("hmq-value");
        sinceValue.setStyleName("hmq-value");
        ttlValue.setStyleName("hmq-value");
        queueValue.setStyleName("hmq-value");

        // The argument order is the display order, each caption followed by its value.
        this.addComponents(clientIDCaption, clientIDValue, cleanSessionCaption, cleanSessionValue, creationCaption, creationValue, sinceCaption, sinceValue, ttlCaption, ttlValue, queueCaption, queueValue);
    }
}
