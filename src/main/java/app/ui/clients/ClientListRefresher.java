/*
 * Refreshes the clients view when its button is clicked. First the view's data folder is checked
 * for free space; if there is too little, a warning label is put into the content layout and
 * nothing else happens. Otherwise the content is hidden behind a progress header. If the model has
 * a table, an asynchronous snapshot is requested; its callback runs on the given executor and
 * either applies the snapshot or reports the failure, both under the session lock. Without a
 * table, the view's refreshClients(false) is called instead.
 */
package app.ui.clients;

import app.persistence.SortOrder;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import widgets.ClientTable;
import widgets.ClientListModel;

import app.view.ClientsView;

import app.web.UiUtils;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientListRefresher implements Button.ClickListener {

    private  static final Logger logger = LoggerFactory.getLogger(ClientListRefresher.class);

    private final ClientsView view;
    /**
     * Executor on which the snapshot callbacks run; because they run off the request thread, they
     * lock the session themselves.
     */
    private final ListeningExecutorService executor;

    public ClientListRefresher(ClientsView view, ListeningExecutorService executor) {
        this.view = view;
        this.executor = executor;
    }




    @Override
    public void buttonClick(Button.ClickEvent event) {
    	
    	//first we check for disk space
    	if (!checkDiskSpace())
    	{
    		// When space is short, only the warning changes and the loading state below is never
    		// entered.
    		return;
    	}
    	
    	//disable buttons
    	view.addSnapshotToLoading();
    	// The content is hidden and the progress header shown until applySnapshot, or
    	// showRefreshFailure when the snapshot fails, reverses both.
    	view.getContentLayout().setVisible(false);
    	view.createHeader().setVisible(true);
    	view.getProgressBar().setEnabled(true);
    	
    	final Label snapshotLabel = view.getSnapshotLabel();
    	final ClientListModel snapshotModel =
                view.getSessionsTable();
        final ClientTable clientTable = snapshotModel.getTable();

        // A model without a table cannot take a snapshot, so the view builds its client list
        // through refreshClients instead.
        if (clientTable == null) {
            view.refreshClients(false);
        } else {

            try {
                // createSnapshot can throw IOException before any future exists; the catch below
                // handles that case synchronously.
                ListenableFuture<Boolean> future = snapshotModel.createSnapshot(false);
                Futures.addCallback(future, new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(@Nullable Boolean aBoolean) {

                        // This runs on the executor, outside a request, so the session must be
                        // locked before components change. The lock is skipped when the view is
                        // detached or has no session. The session locked is the one unlocked, even when
                        // the view is left while the lock is awaited.
                        final VaadinSession session = view.getUI() != null ? view.getUI().getSession() : null;
                        if (session != null)	{
                        	session.lock();
                        }

                        try {
                            applySnapshot(snapshotModel, clientTable, snapshotLabel);
                        } finally {
                            if (session != null)	{
                            	session.unlock();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the table is hidden, the rest of the content shown again and
                        // the error logged. The session is locked as in onSuccess.
                        final VaadinSession session = view.getUI() != null ? view.getUI().getSession() : null;
                        if (session != null)	{
                        	session.lock();
                        }
                        try {
                            clientTable.setVisible(false);
                            view.showRefreshFailure();
                        } finally {
                            if (session != null)	{
                            	session.unlock();
                            }
                        }
                        logger.error("Clients persistence snapshot refresh failed: ", throwable);
                    }
                }, executor);
            } catch (IOException e) {
                // This runs inside the click handler, which Vaadin calls with the session already
                // locked, so unlike onFailure it takes no lock.
                clientTable.setVisible(false);
                view.showRefreshFailure();
                logger.error("Client store directory not found: ", e);
            }
        }
     }

    private void applySnapshot(ClientListModel snapshotModel, ClientTable clientTable, Label snapshotLabel) {
        // The snapshot is shown sorted ascending by ClientID, with user sorting and filtering
        // switched off. The model filters and the table filters are both reset, so an earlier
        // filter does not hide rows of the new snapshot.
        snapshotModel.setSortOrder(SortOrder.ASCENDING);
        snapshotModel.setSortColumn("ClientID");
        snapshotModel.setSortEnabled(false);
        snapshotModel.setFilterEnabled(false);
        clientTable.resetFilters();
        snapshotModel.setFilters(new HashMap<String, Object>());
        snapshotModel.getTable().sort(
                new Object[]{"ClientID"},
                new boolean[]{true});
        // The pagination bar is shown only for 10 or more clients. For example, 9 clients hide it
        // and 10 show it.
        if (snapshotModel.getItemCount() < 10) {
            snapshotModel.getPagination().setVisible(false);
        } else {
            snapshotModel.getPagination().setVisible(true);
        }
        String timeAgo = UiUtils.formatTimeAgo(snapshotModel.getSnapshotTime());
        snapshotLabel.setValue("Showing a snapshot of all available MQTT sessions. This snapshot was created <font>" + timeAgo + "</font> ago.");
        
        view.showRefreshedLayout();
        
        // Reverses the loading state entered in buttonClick: the progress bar is disabled, the
        // header hidden and the content shown again.
        view.getProgressBar().setEnabled(false);
        view.createHeader().setVisible(false);
        view.getContentLayout().setVisible(true);
        // This runs outside a request, so push is what sends the changes to the browser; it is
        // skipped when there is no UI or the UI is detached.
        if (view.getUI() != null && view.getUI().isAttached())	{
            view.getUI().push();
        }
        
        clientTable.setVisible(true);
        
    }

    private boolean checkDiskSpace() {
        final Label label = view.getDiskSpaceWarning();


        if (!hasEnoughDiskSpace(view.getDataFolder(), view.getMinDiskSpace())) {


            // getComponentIndex returns -1 only while the label is not in the layout, so repeated
            // clicks with too little space add the label just once.
            if (view.getContentLayout().getComponentIndex(label) == -1) {

                // With no table, the label is appended at the end in the centered style; with a
                // table it goes to index 1, right after the layout's first component.
                if ((view.getSessionsTable() == null) || (view.getSessionsTable().getTable() == null)) {
                    label.setStyleName("hmq-warning-label-centered");
                    view.getContentLayout().addComponent(label);

                } else {
                    label.setStyleName("hmq-warning-label");
                    view.getContentLayout().addComponent(label, 1);

                }

            }
            return false;

        } else {
            // With enough space, the normal layout is shown and any earlier warning label is taken
            // out of the content layout.
            view.showRefreshedLayout();

            view.getContentLayout().removeComponent(label);
            return true;
        }

    }

    private boolean hasEnoughDiskSpace(File dir, long minDiskSpace) {
        NumberFormat format = NumberFormat.getNumberInstance();

        long usableSpace = dir.getUsableSpace();
        long totalSpace = dir.getTotalSpace();

        // The test is strictly greater. With a minimum of 500 bytes, 500 usable bytes fail and 501
        // pass. File.getUsableSpace reports 0 for a path that names no partition, so a missing
        // folder fails for any non-negative minimum.
        if (usableSpace > minDiskSpace) {
            // The guard skips formatting the numbers when trace logging is off.
            if (logger.isTraceEnabled())	{
                logger.trace("Available disc space: {} Byte --- Needed: {} Byte;", format.format(usableSpace), format.format(minDiskSpace));
            }
            return true;
        }
        logger.warn("Not enough disk space available to create temporary persistence for webinterface client list. Available: {} Byte --- Needed: {} Byte --- Total: {} Byte", format.format(usableSpace), format.format(minDiskSpace), format.format(totalSpace));
        return false;
    }

}
