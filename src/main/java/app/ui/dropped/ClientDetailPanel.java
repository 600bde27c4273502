/*
 * Builds a panel with a header row (title, Refresh and Clear), a summary line, a per-client table,
 * a per-group table and a status line. refresh() asks the service to reload the metrics and
 * returns at once. The panel redraws only when the returned future completes and the
 * RefreshCallback, which is given the UI and this panel, runs. refreshDetails, refreshTables and
 * refreshStatus read the service's merged maps and the clock. Clicks on Clear are handled by
 * ClearDataPopup, which receives the service, this panel and the UI. clear() resets only what is
 * shown.
 */
package app.ui.dropped;

import app.ui.clear.ClearDataPopup;
import app.util.EventDispatcher;

import async.RefreshCallback;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Futures;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import dropped.ClientDroppedMetrics;
import dropped.GroupDroppedMetrics;

import org.joda.time.DateTime;

import webinterface.metrics.DroppedMessageService;

import widgets.HorizontalRule;

import java.util.Map;

/**
 * Tables of the dropped messages per client and per shared subscription group. refresh() pulls the
 * maps (from every node in a cluster) and fills the tables once they have arrived; "Clear" empties
 * the data after a confirmation.
 */
public class ClientDetailPanel extends VerticalLayout {

    private final DroppedMessageService service;
    private final UI ui;

    @VisibleForTesting final Table clientTable = new Table();
    @VisibleForTesting final Table groupTable = new Table();
    @VisibleForTesting final Button refreshButton = new Button("Refresh");
    @VisibleForTesting final Button clearButton = new Button("Clear");
    private final Label details = new Label();
    private final Label status = new Label();

    public ClientDetailPanel(final DroppedMessageService service, final EventDispatcher eventDispatcher, final UI ui) {
        this.service = service;
        this.ui = ui;
        setSpacing(true);
        setMargin(true);

        final HorizontalLayout header = new HorizontalLayout();
        header.setStyleName("hmq-sub-title");
        header.addStyleName("hmq-chart-title");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.addStyleName("hmq-content-button");
        refreshButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                refresh();
            }
        });
        clearButton.setIcon(FontAwesome.TRASH_O);
        clearButton.addStyleName("hmq-content-button");
        // Clicks on this button are handled entirely by ClearDataPopup; the panel itself reacts to
        // no click on Clear.
        clearButton.addClickListener(new ClearDataPopup(service, this, ui));
        header.addComponents(new Label("Clients with dropped messages"), new HorizontalRule(), refreshButton, clearButton);

        clientTable.setWidth(100, Unit.PERCENTAGE);
        // Each column gets a type and a default value. The Object[] rows built in refreshTables
        // must give one value per column, in this same order.
        clientTable.addContainerProperty("Client ID", String.class, "");
        clientTable.addContainerProperty("Dropped", Long.class, 0L);
        clientTable.addContainerProperty("Total size (bytes)", Long.class, 0L);
        clientTable.addContainerProperty("Max size", Long.class, 0L);
        clientTable.addContainerProperty("Min size", Long.class, 0L);
        clientTable.addContainerProperty("QoS 1 on reconnect", Long.class, 0L);
        clientTable.addContainerProperty("QoS 2 on reconnect", Long.class, 0L);
        clientTable.addContainerProperty("QoS 1 while sending", Long.class, 0L);
        clientTable.addContainerProperty("QoS 2 while sending", Long.class, 0L);
        clientTable.addContainerProperty("All while sending", Long.class, 0L);

        groupTable.setWidth(100, Unit.PERCENTAGE);
        groupTable.addContainerProperty("Shared subscription group", String.class, "");
        groupTable.addContainerProperty("Clients", Long.class, 0L);
        groupTable.addContainerProperty("Dropped", Long.class, 0L);
        groupTable.addContainerProperty("Total size (bytes)", Long.class, 0L);
        groupTable.addContainerProperty("Max size", Long.class, 0L);
        groupTable.addContainerProperty("Min size", Long.class, 0L);

        addComponents(header, details, clientTable, groupTable, status);
    }

    /**
     * Pulls the maps again; the tables follow when they have arrived.
     */
    public void refresh() {
        // No data has arrived when this returns; the tables change only after the future from
        // refreshClientMetrics completes and RefreshCallback runs.
        Futures.addCallback(service.refreshClientMetrics(), new RefreshCallback(ui, this));
    }

    public void refreshDetails() {
        // The counts are map sizes, that is, the number of distinct client ids and group names in
        // the merged maps.
        showDetails(service.getMergedClientMetrics().size(), service.getMergedGroupMetrics().size());
    }

    public void refreshTables() {
        // Each table is emptied and rebuilt, so clients that are gone from the merged map also
        // disappear from the table.
        clientTable.removeAllItems();
        for (final Map.Entry<String, ClientDroppedMetrics> entry : service.getMergedClientMetrics().entrySet()) {
            final ClientDroppedMetrics metric = entry.getValue();
            // The client id serves both as the first cell and as the item id, so each client takes
            // exactly one row.
            clientTable.addItem(new Object[]{entry.getKey(), metric.getTotalAmount(), metric.getTotalSize(),
                    metric.getMaxMessageSize(), metric.getMinMessageSize(), metric.getReconnectQos1Amount(),
                    metric.getReconnectQos2Amount(), metric.getTaskQos1Amount(), metric.getTaskQos2Amount(),
                    metric.getTaskTotalAmount()}, entry.getKey());
        }
        groupTable.removeAllItems();
        for (final Map.Entry<String, GroupDroppedMetrics> entry : service.getMergedGroupMetrics().entrySet()) {
            final GroupDroppedMetrics metric = entry.getValue();
            groupTable.addItem(new Object[]{entry.getKey(), metric.getClientCount(), metric.getAmount(),
                    metric.getTotalSize(), metric.getMaxMessageSize(), metric.getMinMessageSize()}, entry.getKey());
        }
    }

    public void refreshStatus() {
        // Uses the server's clock and default time zone at the moment this method is called.
        status.setValue("Last refreshed: " + DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Empties the tables, after the data was cleared.
     */
    public void clear() {
        // Resets only the view and does not ask the service; the summary then reads 0 clients and
        // 0 groups.
        clientTable.removeAllItems();
        groupTable.removeAllItems();
        showDetails(0, 0);
    }

    private void showDetails(final int clients, final int groups) {
        // For example, showDetails(3, 1) shows "3 clients and 1 shared subscription groups with
        // dropped messages".
        details.setValue(clients + " clients and " + groups + " shared subscription groups with dropped messages");
    }
}
