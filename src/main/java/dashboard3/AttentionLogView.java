/*
 * Builds a Vaadin layout that switches between three states: a header over a table of attention
 * entries, a header over a no-events notice, and a getting-started panel shown when no clients are
 * connected. The constructor builds each reusable piece once: the header row with its status label
 * and help button, the getting-started panel, and the notice wrapper. It then calls update, which
 * picks the state from the client count and the entry list. Entry rows are created on first sight
 * and cached per entry, so later updates reorder and reattach existing rows instead of rebuilding
 * them. The status label's text also records which state is showing.
 */
package dashboard3;

import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

import app.webui.ThemeImages;
import dashboard.model.AttentionEntry;
import dashboard.model.EventType;
import widgets.HelpButton;

/**
 * The UI view implementation of the attention log component. This log displays events which may
 * require attention (such as license connection limits and dropped messages) in a tabular format,
 * or a getting started panel when no clients are connected.
 */
public class AttentionLogView extends VerticalLayout {

    private final VerticalLayout wrapper = new VerticalLayout();
    private final HorizontalLayout headerRow = new HorizontalLayout();
    /**
     * Cache of rows keyed by entry, relying on AttentionEntry equality. Rows stay cached after
     * being detached, so an entry that reappears reuses its old row.
     */
    private final Map<AttentionEntry, HorizontalLayout> entryRows = new HashMap<>();
    private final ThemeResource logoIcon = ThemeImages.blackLogoResource;
    private VerticalLayout gettingStartedPanel;
    private HorizontalLayout tableHeader;
    /**
     * Its text doubles as state: update reads the attention text as meaning the getting-started
     * panel is not currently showing.
     */
    private Label statusLabel;
    private HelpButton noticeBox;

    public AttentionLogView(final List<AttentionEntry> entries, final long liveClientCount) {

        init(entries, liveClientCount);
    }

    private void init(final List<AttentionEntry> entries, final long liveClientCount) {

        setStyleName("hmq-dashboard-attention-log");
        setMargin(true);

        // Order matters. createEmptyPanel attaches headerRow, so the status title must be built
        // first, and update needs statusLabel and noticeBox to already exist.
        createStatusTitle();
        createGettingStartedPanel();
        createEmptyPanel();
        update(entries, liveClientCount);
    }

    /**
     * Updates the data shown on the component.
     * <p/>
     *
     * @param entries         a list of {@link AttentionEntry}s.
     * @param liveClientCount the count of currently connected clients.
     */
    public void update(final List<AttentionEntry> entries, final long liveClientCount) {

        // With no clients, the getting-started panel is built only when switching from another
        // state. While the label already reads the getting-started text, repeated zero-count
        // updates leave the layout untouched, even if entries are passed.
        if (liveClientCount == 0) {
            if (statusLabel.getValue().equals("May require your attention")) {
                showGettingStarted();
            }
        } else {
            // Resetting the text here means a later zero count will switch back to getting
            // started.
            statusLabel.setValue("May require your attention");
            if (!entries.isEmpty()) {
                showEntries(entries);
            } else {
                showNoEvents();
            }
        }
    }

    private void showNoEvents() {

        // Clearing everything also drops any table header and entry rows. They stay cached and
        // showEntries reattaches them when entries return.
        removeAllComponents();
        addComponent(headerRow);
        noticeBox.setVisible(true);
        addComponent(wrapper);
    }

    private void showGettingStarted() {

        removeAllComponents();
        statusLabel.setValue("Getting started");
        // The help button describes attention entries, so it is hidden while the getting-started
        // panel is shown.
        noticeBox.setVisible(false);
        addComponent(headerRow);
        addComponent(gettingStartedPanel);
    }

    private void showEntries(final List<AttentionEntry> entries) {

        noticeBox.setVisible(true);
        // Only the other states' panels are detached. headerRow is left in place, which assumes it
        // is already attached from construction or an earlier state.
        if (wrapper.getParent() == this) {
            removeComponent(wrapper);
        }
        if (gettingStartedPanel.getParent() == this) {
            removeComponent(gettingStartedPanel);
        }

        // The header is appended after whatever is still attached, which puts it below headerRow
        // and above the rows that follow.
        addTableHeader();
        // Detaching every cached row first lets the loop below reattach them in the order of the
        // given list. Cached rows whose entries are missing from the list stay detached.
        for (final HorizontalLayout row : entryRows.values()) {
            removeComponent(row);
        }
        // Re-add rows in the order of the given entries, creating rows for new entries
        for (final AttentionEntry entry : entries) {
            if (!entryRows.containsKey(entry)) {
                addEntryRow(entry);
            } else {
                // getComponentIndex returns -1 when the row is not a child of this layout, so only
                // detached rows are appended.
                if (getComponentIndex(entryRows.get(entry)) == -1) {
                    addComponent(entryRows.get(entry));
                }
            }
        }
    }

    private void addTableHeader() {

        // Built on first use only; later calls just reattach it if a state change removed it.
        if (tableHeader == null) {
            tableHeader = new HorizontalLayout();
            tableHeader.setSizeFull();
            tableHeader.setStyleName("hmq-dashboard-attention-log-table-header");
            final Label timeMessageLabel = new Label("Time / Message");
            timeMessageLabel.setStyleName("hmq-key");
            final Label detailLabel = new Label("Detail");
            detailLabel.setStyleName("hmq-key");
            tableHeader.addComponents(timeMessageLabel, detailLabel);
            // The 0.9/0.1 ratios match those of each entry row, so the header columns line up with
            // the cells.
            tableHeader.setExpandRatio(timeMessageLabel, 0.9f);
            tableHeader.setExpandRatio(detailLabel, 0.1f);
            addComponent(tableHeader);
        } else {
            if (getComponentIndex(tableHeader) == -1) {
                addComponent(tableHeader);
            }
        }
    }

    private void addEntryRow(final AttentionEntry entry) {

        final HorizontalLayout row = new HorizontalLayout();
        row.setSizeFull();
        row.setStyleName("hmq-dashboard-attention-log-entry");
        // The entry level in lower case becomes an extra style name, so the theme can style rows
        // per level.
        row.addStyleName(entry.getLevel().toString().toLowerCase());
        final VerticalLayout left = new VerticalLayout();
        final Label time = new Label(new LocalDateTime(entry.getTimestamp()).toString("yyyy/MM/dd HH:mm:ss.SSS"));
        final Label message = new Label(entry.getMessage());
        time.setStyleName("hmq-key");
        message.setStyleName("hmq-value");
        left.addComponents(time, message);
        left.setStyleName("hmq-dashboard-attention-log-table-cell");
        final Link droppedMessagesLink = new Link();
        // Only dropped-message entries get a search link to the dropped messages view. Other
        // entries keep an invisible link, so every row has the same two cells.
        if (entry.getEventType().equals(EventType.DROPPED_MESSAGES)) {
            droppedMessagesLink.setIcon(FontAwesome.SEARCH);
            droppedMessagesLink.setStyleName("hmq-dashboard-attention-log-table-cell");
            droppedMessagesLink.setResource(new ExternalResource("#!DroppedMessages"));
        } else {
            droppedMessagesLink.setVisible(false);
        }
        row.addComponents(left, droppedMessagesLink);
        row.setExpandRatio(left, 0.9f);
        row.setExpandRatio(droppedMessagesLink, 0.1f);
        // The row is cached before being attached, and addComponent appends it at the end of the
        // layout, after the rows already re-added.
        entryRows.put(entry, row);
        addComponent(row);
    }

    private void createEmptyPanel() {

        // Builds the no-events notice and attaches headerRow and wrapper to this layout. The label
        // and logo end up held by wrapper, which showNoEvents re-adds as a unit.
        final Label atTheMoment =
                new Label("At the moment there are no special events which " + "may require your attention.");
        atTheMoment.setStyleName("hmq-value");
        atTheMoment.addStyleName("hmq-dashboard-at-the-moment");
        final Label logo = new Label();
        logo.setIcon(logoIcon);
        logo.setStyleName("hmq-dashboard-attention-log-logo");
        addComponent(atTheMoment);
        addComponent(logo);
        wrapper.addComponents(atTheMoment, logo);
        addComponents(headerRow, wrapper);
    }

    private void createStatusTitle() {

        statusLabel = new Label("May require your attention");
        headerRow.setStyleName("hmq-sub-title");
        headerRow.addComponent(statusLabel);
        headerRow.addComponent(createNoticeBox());
    }

    private HelpButton createNoticeBox() {

        // The instance is stored in noticeBox so the state methods can toggle its visibility
        // later.
        noticeBox = new HelpButton("May require your attention");
        final String generalText = "This box will display notifications referring to the following events that " +
                "might require special attention. ";
        final String licenseText = "<b>License Connection Limit</b><br/>When you exhaust your license's limit of " +
                "concurrent connections there will be two different notifications. The timestamp shows when the " +
                "notification was raised. When you are about to reach the connection limit soon you will get a " +
                "yellow labeled notification. When the connection limit is reached you will get a red labeled " +
                "notification. ";
        final String droppedMessagesText = "<b>Message Dropped</b><br/>Every kind of dropped message produces its " +
                "own notification. These notifications contain a timestamp when the last message was dropped, the " +
                "notification-message and a link to the dropped messages page, where you can get more information " +
                "about the involved MQTT clients. All dropped message notifications are red labeled, but keep in " +
                "mind that a dropped message must not necessarily mean an unexpected behaviour. For example if a " +
                "disconnected persistent session client has a full offline message queue, messages will be dropped " +
                "as intended.";
        noticeBox.addTextLines(generalText, licenseText, droppedMessagesText);
        return noticeBox;
    }

    private void createGettingStartedPanel() {

        // Built once and kept detached until showGettingStarted attaches it. The logo takes the
        // right 30% of the first row, beside the learning links.
        gettingStartedPanel = new VerticalLayout();
        gettingStartedPanel.setStyleName("hmq-dashboard-attention-log-getting-started");
        final HorizontalLayout row = new HorizontalLayout();
        row.setSizeFull();
        final VerticalLayout left = new VerticalLayout();
        final Label logo = new Label();
        logo.setIcon(logoIcon);
        logo.setStyleName("hmq-dashboard-attention-log-logo");

        final Label introLabel = new Label("There are currently no clients connected to your broker.");
        final Label explanationLabel = new Label("To learn more about BrokerSuite and MQTT you can take a look at");
        explanationLabel.setStyleName("hmq-dashboard-attention-log-learn");
        final Link documentationLink = new Link("The BrokerSuite Documentation",
                new ExternalResource("http://www.brokersuite.example/docs/brokersuite/latest/"));
        final Link essentialsBlogLink = new Link("The MQTT Essentials",
                new ExternalResource("http://www.brokersuite.example/blog/mqtt-essentials/"));
        final Link fundamentalsLink = new Link("The MQTT Security Fundamentals",
                new ExternalResource("http://www.brokersuite.example/mqtt-security-fundamentals/"));

        final Label librariesLabel =
                new Label("For a list of client tools or client libraries to use with your broker you can browse");
        librariesLabel.setStyleName("hmq-dashboard-attention-log-libraries");
        final Link toolboxLink = new Link("The MQTT Toolbox", new ExternalResource("http://www.brokersuite.example/mqtt-toolbox"));
        final Link encyclopediaLink =
                new Link("The MQTT Client Library Encyclopedia", new ExternalResource("http://www.brokersuite.example/mqtt-client" +
                        "-library-encyclopedia"));

        left.addComponents(introLabel, explanationLabel, documentationLink, essentialsBlogLink, fundamentalsLink);
        row.addComponents(left, logo);
        row.setExpandRatio(left, 0.7f);
        row.setExpandRatio(logo, 0.3f);
        gettingStartedPanel.addComponents(row, librariesLabel, toolboxLink, encyclopediaLink);
    }
}
