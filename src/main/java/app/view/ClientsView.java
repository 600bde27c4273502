/*
 * Shows a snapshot of MQTT client sessions with a control to refresh it. loadContent, on the
 * frontend executor, builds the root and content layouts, the help notice and the top panel, then
 * starts refreshClients(true), while the loading block from createFooter stays visible. The
 * snapshot callbacks run on the persistence executor and take the Vaadin session lock before they
 * touch components. A refreshed snapshot makes showSnapshot fill the table, legend and label and
 * fold the top panel into one row; no refresh, or a failure, brings the top panel back.
 * refreshClients and the show methods use fields that createFooter and createTopPanel set, so both
 * must have run first.
 */
package app.view;

import app.persistence.SortOrder;

import config.ConfigReader;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.config.SystemInformation;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.util.EventDispatcher;

import widgets.ClientListModel;
import widgets.ClientTable;
import widgets.HeaderBar;
import widgets.HelpButton;
import widgets.SnapshotLabel;

import app.ui.clients.ClientListRefresher;

import app.webui.ThemeImages;

import app.web.ContentLoader;
import app.web.UiUtils;

import app.webinterface.executor.FrontendExecutor;
import app.webinterface.executor.WebinterfaceExecutor;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClientsView Representation
 *
 */
public class ClientsView extends AbstractView {

    private static final Logger log = LoggerFactory.getLogger(ClientsView.class);

    public static final String caption = "Clients";

    public static final Resource icon = ThemeImages.clientsMenuResource;

    public static final String menuEntryId = "clients-menu-entry";

    public static final String viewId = "Clients";

    private static final String viewName = "Clients";

    private static final String titleStyle = "hmq-title";

    private static final int position = 5;

    /**
     * Read from configuration in createTopPanel and zero until then; exposed with dataFolder
     * through their getters.
     */
    private long minDiskSpace;

    private File dataFolder;

    /**
     * Package-private, and assigned anew on each loadContent run.
     */
    CssLayout rootLayout;
    VerticalLayout contentLayout;

    /**
     * Built in createFooter and also returned by createHeader; the refresh paths hide it once a
     * snapshot attempt ends.
     */
    private VerticalLayout loadingLayout;
    private ProgressBar progressBar;
    private HorizontalLayout loadingInfoLayout;

    /**
     * Runs the snapshot refresh callbacks and the refresh button's listener. executor builds the
     * layout.
     */
    private final ListeningExecutorService persistenceExecutor;
    /**
     * Frontend executor: runs loadContent's layout work and the push that follows the first
     * refresh.
     */
    final ListeningExecutorService executor;


    private final ClientListModel sessionsTable;
    private ClientTable snapshotTable;

    private CssLayout topLayout;
    private HorizontalLayout snapshotInfoLayout;
    private HorizontalLayout legendLayout;

    //Snapshot Info Stuff
    private HelpButton snapshotNotice;

    //Refresh Stuff
    private Window window;
    private Button refreshButton;
    private Label refreshInfo;

    private final Label snapshotLabel;
    private Label diskSpaceWarning;

    private final SystemInformation systemInformation;

    private final ConfigReader configuration;

    @Inject
    protected ClientsView(HeaderBar headerBar, ContentLoader contentLoader, EventDispatcher eventDispatcher,
                          @WebinterfaceExecutor ListeningExecutorService persistenceExecutor, @FrontendExecutor ListeningExecutorService executor, ClientListModel sessionsTable, SnapshotLabel snapshotLabel, SystemInformation systemInformation, ConfigReader configuration) {
        super(headerBar, contentLoader, eventDispatcher, executor);
        this.persistenceExecutor = persistenceExecutor;
        this.executor = executor;
        this.sessionsTable = sessionsTable;
        this.snapshotLabel = snapshotLabel;
        this.systemInformation = systemInformation;
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<Component> loadContent() {
        final SettableFuture<Component> future = SettableFuture.create();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                rootLayout = createRootLayout();
                contentLayout = new VerticalLayout();
                contentLayout.setSpacing(true);
                contentLayout.setMargin(true);
                contentLayout.setId("hmq-content");
                // Must come before createTopPanel, which places snapshotNotice in the snapshot
                // info row.
                initSnapshotInfo();
                rootLayout.addComponent(contentLayout);
                contentLayout.addComponent(createTopPanel());
                // true marks the first show; the flag is handed on to the model's createSnapshot.
                final ListenableFuture<Void> refreshFuture = refreshClients(true);
                // Set before the callback is added, so a refresh that has already failed cannot
                // fail this future in its place.
                future.set(rootLayout);
                // The callback runs on the frontend executor, which is given as the last argument.
                Futures.addCallback(refreshFuture,
                        new FutureCallback<Void>() {
                            // Not an override; onSuccess delegates here.
                            public void handleRefresh(@Nullable Void aVoid) {
                                // Push the refreshed state to the client while holding the session lock
                                final UI ui = getUI();
                                // The view may already be detached, with no UI or session, and
                                // then nothing is pushed.
                                if (ui != null && ui.getSession() != null) {
                                    ui.getSession().lock();
                                    try {
                                        ui.push();
                                    } finally {
                                        ui.getSession().unlock();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                future.setException(throwable);
                            }

                            @Override
                            public void onSuccess(Void aVoid) {
                                handleRefresh(aVoid);
                            }
                        }
                        , executor);
            }
        });

        return future;
    }

    /**
     * Each call builds a new hidden row that pairs the connected and not-connected style markers
     * with their captions, and replaces the legendLayout field; showSnapshot adds the row and
     * makes it visible.
     */
    private HorizontalLayout createLegend() {
        legendLayout = new HorizontalLayout();
        legendLayout.setStyleName("hmq-legend");
        Label connectedIcon = new Label();
        connectedIcon.setStyleName("hmq-connected");
        Label connectedLabel = new Label("Client is connected");
        Label notConnectedIcon = new Label();
        notConnectedIcon.setStyleName("hmq-not-connected");
        Label notConnectedLabel = new Label("Client is not connected");
        legendLayout.addComponents(connectedIcon, connectedLabel, notConnectedIcon, notConnectedLabel);
        legendLayout.setVisible(false);
        return legendLayout;
    }

    /**
     * Builds the help button keyed by the view name, with three paragraphs on what the snapshot
     * shows and how to refresh it.
     */
    final void initSnapshotInfo() {
        snapshotNotice = new HelpButton(viewName);

        String paragraph1 = "Quorra utilizes a cluster-wide snapshot in time to display all available MQTT sessions at the moment the snapshot was created.</br> This allows for a better user experience when sorting, filtering or navigating through the available MQTT sessions. ";
        String paragraph2 = "To refresh the snapshot with the current state in the cluster click on the \u201crefresh snapshot\u201d button.";
        String paragraph3 = "Refreshing a snapshot may take a few minutes, depending on the amount of MQTT sessions available in your cluster.";
        snapshotNotice.addTextLines(paragraph1, paragraph2, paragraph3);
    }

    @NotNull
    final CssLayout createTopPanel() {
        topLayout = new CssLayout();
        topLayout.setSizeFull();

        VerticalLayout topPanel = new VerticalLayout();
        topPanel.setStyleName("hmq-content-client-top-vertical");
        topPanel.setSpacing(true);

        // The threshold and the data folder are kept in fields so that getMinDiskSpace and
        // getDataFolder can return them.
        minDiskSpace = configuration.getLong("webinterface.clients.persistence.min.disk.space");
        dataFolder = systemInformation.getDataFolder();
        diskSpaceWarning = new Label("Not enough disk space available to store temporary data about client information!");
        refreshInfo = new Label("To view the available MQTT sessions, please refresh the snapshot");
        refreshInfo.setStyleName("hmq-clients-refresh-info");
        refreshInfo.setSizeUndefined();

        //Refresh Button
        refreshButton = new Button(" refresh snapshot");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.setStyleName("hmq-clients-refresh-button");
        // Clicks are handled by ClientListRefresher, which is given this view and the persistence
        // executor.
        refreshButton.addClickListener(new ClientListRefresher(this, persistenceExecutor));
        sessionsTable.setRefreshButton(refreshButton);

        snapshotInfoLayout = new HorizontalLayout();
        snapshotInfoLayout.setStyleName("hmq-clients-snapshot-info");
        snapshotInfoLayout.addComponent(snapshotLabel);
        snapshotInfoLayout.addComponent(snapshotNotice);

        topPanel.addComponent(snapshotInfoLayout);
        topPanel.addComponent(refreshInfo);
        topPanel.addComponent(refreshButton);

        // topPanel is the first child of topLayout, so refreshClients and showRefreshFailure reach
        // it as getComponent(0) to hide or show it.
        topLayout.addComponent(topPanel);
        return topLayout;
    }

    /**
     * Moves the info row, the refresh hint and the button out of the vertical top panel into one
     * horizontal row, then makes that row topLayout's only child. In Vaadin, adding a component to
     * a new parent detaches it from its old one.
     */
    public void showRefreshedLayout() {

        HorizontalLayout topHorizontal = new HorizontalLayout();
        topHorizontal.setStyleName("hmq-content-client-top-horizontal");

        // Hidden because a snapshot is now shown; it stays a child of the row.
        refreshInfo.setVisible(false);

        // Brings the help notice back to the info row in case addSnapshotToLoading moved it into
        // the loading block.
        snapshotInfoLayout.addComponent(snapshotNotice);

        topHorizontal.addComponent(snapshotInfoLayout);
        topHorizontal.addComponent(refreshInfo);
        topHorizontal.addComponent(refreshButton);

        // From here on, getComponent(0) of topLayout is this horizontal row, not topPanel.
        topLayout.removeAllComponents();
        topLayout.addComponent(topHorizontal);
    }

    /**
     * Moves the help notice into the loading block's info row; showRefreshedLayout and
     * showRefreshFailure put it back.
     */
    public void addSnapshotToLoading() {
        loadingInfoLayout.addComponent(snapshotNotice);
    }

    /**
     * Hides the top panel and asks the model for a snapshot. The returned future completes with
     * null once the outcome is shown, whether or not a refresh happened. It fails with the model's
     * exception, or with an IOException when createSnapshot cannot find the client store
     * directory.
     */
    public ListenableFuture<Void> refreshClients(boolean onFirstShow) {
        // A raw type, so it can be returned as ListenableFuture<Void>; it only ever receives null
        // or an exception.
        final SettableFuture future = SettableFuture.create();

        topLayout.getComponent(0).setVisible(false);
        try {
            final ListenableFuture snapshotRefresh = sessionsTable.createSnapshot(onFirstShow);
            Futures.addCallback(snapshotRefresh, new FutureCallback<Boolean>() {
                public void handleResult(@Nullable Boolean refreshed) {

                    // Only an explicit false counts as no refresh; null is treated like true and
                    // the snapshot is shown.
                    if (refreshed != null && !refreshed) {
                        // No refresh happened: show the top panel again
                        topLayout.getComponent(0).setVisible(true);
                        loadingLayout.setVisible(false);
                    } else {

                        // The session locked is the one unlocked, even when the view is left while
                        // the lock is awaited.
                        final VaadinSession session = getUI() != null ? getUI().getSession() : null;
                        if (session != null) {
                            session.lock();
                        }
                        try {
                            showSnapshot();

                        } finally {
                            if (session != null) {
                                session.unlock();
                            }
                        }

                    }
                    // Reached in both branches, so a skipped refresh still completes the future
                    // normally.
                    future.set(null);

                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Locked as in handleResult, this runs on the persistence executor.
                    final VaadinSession session = getUI() != null ? getUI().getSession() : null;
                    if (session != null) {
                        session.lock();
                    }
                    try {
                        showRefreshFailure();
                    } finally {
                        if (session != null) {
                            session.unlock();
                        }
                    }
                    future.setException(throwable);
                }

                @Override
                public void onSuccess(Boolean aBoolean) {
                    handleResult(aBoolean);
                }
            }, persistenceExecutor);

        } catch (IOException e) {
            // Thrown by createSnapshot itself before any callback exists, so the failure is shown
            // here on the calling thread, without taking the session lock.
            log.error("Client store directory not found: ", e);
            showRefreshFailure();
            future.setException(e);

        }

        return future;
    }


    /**
     * Undoes what a refresh hid or disabled when its snapshot fails: the top panel and the content
     * show again, without the loading header, and the refresh button can be clicked again.
     */
    public void showRefreshFailure() {
        snapshotInfoLayout.addComponent(snapshotNotice);
        // Shows topLayout's first child, which is the vertical panel until showRefreshedLayout
        // replaces it with the horizontal row.
        topLayout.getComponent(0).setVisible(true);
        progressBar.setEnabled(false);
        loadingLayout.setVisible(false);
        contentLayout.setVisible(true);
        refreshButton.setEnabled(true);
    }

    /**
     * Expects the caller to hold the session lock, as handleResult does, because it changes many
     * components and then pushes.
     */
    private void showSnapshot() {
        configureTable();
        // When the model has no snapshot time, the age is measured from the current time.
        String snapshotTime = UiUtils.formatTimeAgo(sessionsTable.getSnapshotTime() != null ? sessionsTable.getSnapshotTime() : LocalDateTime.now());
        snapshotLabel.setValue("Showing a snapshot of all available MQTT sessions. This snapshot was created <font>" + snapshotTime + "</font> ago.");
        snapshotLabel.setVisible(true);
        contentLayout.addComponent(createLegend());
        legendLayout.setVisible(true);
        this.showRefreshedLayout();


        progressBar.setEnabled(false);
        loadingLayout.setVisible(false);
        contentLayout.setVisible(true);
        // Pushes only while the UI is attached; a detached view skips the push.
        if (getUI() != null && getUI().isAttached()) {
            getUI().push();
        }
    }

    /**
     * Sets the model to sort ascending by ClientID without pagination, builds and fills it, then
     * adds the table and its page info to the content layout. The item count decides whether the
     * pagination control shows: with 9 items it is hidden, with 10 or more it is shown.
     */
    private void configureTable() {
        sessionsTable.setSortOrder(SortOrder.ASCENDING);
        sessionsTable.setSortColumn("ClientID");
        sessionsTable.setView(this);
        sessionsTable.setContainer(contentLayout);
        sessionsTable.setPaginationEnabled(false);
        sessionsTable.build();
        sessionsTable.setStyleName("hmq-pagination");
        sessionsTable.updateTable();
        // Sorts the underlying table by ClientID with ascending set to true, in line with the
        // model's own sort settings.
        sessionsTable.getTable().sort(new Object[]{"ClientID"}, new boolean[]{true});
        // Added whatever the page count, so that a later, longer snapshot can be paged.
        contentLayout.addComponent(sessionsTable);
        contentLayout.addComponent(sessionsTable.getPageInfo());
        if (sessionsTable.getItemCount() < 10) {
            sessionsTable.getPagination().setVisible(false);
        } else {
            sessionsTable.getPagination().setVisible(true);
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getViewName() {
        return viewName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitleStyle() {
        return titleStyle;
    }

    public ClientTable getSnapshotTable() {
        return snapshotTable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    public ClientListModel getSessionsTable() {
        return sessionsTable;
    }

    public Label getSnapshotLabel() {
        return snapshotLabel;
    }

    public long getMinDiskSpace() {
        return minDiskSpace;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Label getDiskSpaceWarning() {
        return diskSpaceWarning;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VerticalLayout createFooter() {
        // Builds the loading block: an indeterminate progress bar, the refreshing message row that
        // can also hold the help notice, and a hint that this may take time. It starts visible, so
        // it shows while the first snapshot is made; the refresh paths hide it when they finish.
        loadingLayout = new VerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);
        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);
        loadingInfoLayout = new HorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");
        Label refreshingLabel = new Label("Refreshing Client Snapshot ....");
        loadingInfoLayout.addComponent(refreshingLabel);


        Label takeTimeLabel = new Label("Depending on the number of available sessions this can take a few minutes.");
        takeTimeLabel.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(progressBar, loadingInfoLayout, takeTimeLabel);
        return loadingLayout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VerticalLayout createHeader() {
        // Returns the layout that createFooter built, so it is null if called before createFooter
        // and otherwise the same component.
        return loadingLayout;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
