/*
 * Builds a three-row statistics dashboard that stays hidden behind a loading panel until the
 * metrics service delivers its first data. loadContent creates the empty content layout on the
 * frontend executor and registers an inner listener with the metrics service. Each data callback
 * stores the license, per-node stats and attention log in fields. Then, holding the Vaadin session
 * lock, it either builds the rows or updates the existing widgets in place. Tab and stats-tab
 * components come from the injected DashboardView, which is given this view through setView. A
 * PayloadHolder event carrying a DashboardView2 unregisters the listener again.
 */
package dashboard3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.view.AbstractView;

import app.util.EventDispatcher;
import app.util.PayloadHolder;

import app.web.ContentLoader;

import app.webinterface.executor.FrontendExecutor;

import widgets.HeaderBar;

import dashboard2.DashboardMetricsService;
import dashboard2.DataListener;
import dashboard2.ServiceBindingProvider;

import config.InstanceIdentity;

import app.license.License;

import dashboard.model.AttentionEntry;
import dashboard.model.NodeStatistics;
import dashboard.model.StatsSource;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dashboard view with connection statistics
 */
@SuppressWarnings("serial")
public class DashboardView2 extends AbstractView {
    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardView2.class);

    /**
     * Kept besides passing it to the superclass, so that loadContent can run its building work on
     * it.
     */
    private final ListeningExecutorService executorService;

    public static final String TITLE = "Dashboard";

    public static final Resource ICON = FontAwesome.HOME;

    public static final String MENU_ENTRY_ID = "dashboard-menu-entry";

    public static final String NAME = TITLE;

    /**
     * Used both as the view name and as the id of the root layout.
     */
    private static final String DEFAULT_TITLE = "Dashboard";

    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Each label is also the key passed to tabFactory and matched by the literal cases in
     * getTabLayout's switch, so renaming one means changing the matching case too.
     */
    private static final String CONNECTIONS_TAB = "Connections";
    private static final String INCOMING_TAB = "MQTT Messages Incoming";
    private static final String OUTGOING_TAB = "MQTT Messages Outgoing";
    private static final String SUBSCRIPTIONS_TAB = "Subscriptions";
    private static final String RETAINED_TAB = "Retained Messages";
    private static final String QUEUED_TAB = "Queued Messages";
    private static final String NODES_TAB = "Cluster Nodes";

    private CssLayout rootLayout;

    private VerticalLayout contentLayout;

    /**
     * Set by createFooter and returned by createHeader. The listener reads it on every update, so
     * createFooter must have run before the first data arrives.
     */
    private VerticalLayout loadingLayout;

    private ProgressBar progressBar;

    private HorizontalLayout loadingInfoLayout;

    private final DashboardMetricsService updateService;

    private HorizontalLayout bottomLayout;

    private LicenseInfoView licenseInfoView;

    private NodeStatisticsView nodeStatisticsView;

    private HorizontalLayout middleLayout;

    private AttentionLogView attentionLogView;

    /**
     * Top-row tabs from tabFactory.createTab. updateStatsTabs(false) reads each one's child at
     * index 1.
     */
    private VerticalLayout connectionsTab;

    private VerticalLayout incomingTab;

    private VerticalLayout outgoingTab;

    private VerticalLayout subscriptionsTab;

    private VerticalLayout retainedTab;

    private VerticalLayout queuedTab;

    private VerticalLayout nodesTab;

    /**
     * Stats tabs from tabFactory.createStatsTab. buildDashboard places only connectionsStatsTab in
     * the middle row; the others are reachable through getTabLayout.
     */
    private VerticalLayout connectionsStatsTab;

    private VerticalLayout incomingStatsTab;

    private VerticalLayout outgoingStatsTab;

    private VerticalLayout subscriptionsStatsTab;

    private VerticalLayout retainedStatsTab;

    private VerticalLayout queuedStatsTab;

    private VerticalLayout nodesStatsTab;


    /**
     * licenseData, nodeStats and attentionLog are overwritten by every accepted listener callback
     * just before the refresh reads them.
     */
    private License licenseData;

    /**
     * Sorted by node id, because the listener fills it as a TreeMap.
     */
    private Map<String, StatsSource> nodeStats;

    private List<AttentionEntry> attentionLog;

    /**
     * Null until loadContent runs; onUpdateEvent checks for that before unregistering.
     */
    @VisibleForTesting
    DataListener listener;

    private final DashboardView tabFactory;

    /**
     * Current connection count, read again from tabFactory on every build or update and shown by
     * both the attention log and the license info.
     */
    private long connectionCount;

    /**
     * Node id of this instance. The listener ignores snapshots that lack it, and the node stats
     * view marks its tab.
     */
    private final String localNodeId;


    /**
     * Registers the new view with the event dispatcher so that onUpdateEvent receives
     * PayloadHolder events. The metrics service and the local node id are read only once, here.
     */
    @Inject
    DashboardView2(
            final HeaderBar headerBar, final ContentLoader contentLoader, final EventDispatcher eventDispatcher,
            final @FrontendExecutor ListeningExecutorService executorService,
            final ServiceBindingProvider serviceBindingProvider,
            final DashboardView chartDataSource, final InstanceIdentity instanceIdentity) {
        super(headerBar, contentLoader, eventDispatcher, executorService);
        this.executorService = executorService;
        updateService = serviceBindingProvider.getMetricsService();
        tabFactory = chartDataSource;
        localNodeId = instanceIdentity.getNodeId();
        eventDispatcher.register(this);
    }

    /**
     * Any payload that is a DashboardView2 is the view being left, so its listener is removed from
     * the service. Events that arrive while listener is still null are dropped. A null payload fails the precondition with a
     * NullPointerException.
     */
    @Subscribe
    public void onUpdateEvent(@NotNull final PayloadHolder payload) {
        Preconditions.checkNotNull(payload, "Event must not be null");

        if (payload.getPayload() instanceof DashboardView2 && listener != null) {
            updateService.removeCallback(listener);
        }

    }

    /**
     * Returns at once with a future that the executor completes with the root layout, or with the
     * exception if building throws. The content layout starts hidden; the listener registered here
     * is what later fills it and makes it visible.
     */
    @Override
    public ListenableFuture<Component> loadContent() {
        final SettableFuture<Component> future = SettableFuture.create();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout = createRootLayout();
                    rootLayout.addStyleName("hmq-no-styles");

                    contentLayout = new VerticalLayout();
                    contentLayout.setSizeFull();
                    contentLayout.setVisible(false);
                    contentLayout.setSpacing(true);

                    // Done before the listener is registered, so tabFactory already holds this
                    // view when the first update builds tabs.
                    tabFactory.setView(DashboardView2.this);


                    // The UI is captured once, here. If it is null, the listener drops every
                    // update.
                    final UI ui = getUI();
                    listener = new DashboardDataListener(ui);
                    // From here on the service may call onDataUpdate, which needs contentLayout;
                    // that is why it is created above.
                    updateService.addCallback(listener);

                    contentLayout.setId("hmq-content");
                    contentLayout.setStyleName("hmq-dashboard");


                    rootLayout.addComponent(contentLayout);
                    rootLayout.setId(DEFAULT_TITLE);

                    future.set(rootLayout);
                } catch (final Exception e) {
                    future.setException(e);
                }
            }
        });

        return future;
    }

    /**
     * Builds a fresh loading panel on each call and stores it in loadingLayout. createHeader
     * returns it, and the listener hides it when data first arrives.
     */
    @Override
    public VerticalLayout createFooter() {
        loadingLayout = new VerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        // Indeterminate, so no progress value is ever set.
        progressBar.setIndeterminate(true);

        loadingInfoLayout = new HorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");

        final Label label = new Label("Refreshing Dashboard Data....");
        loadingInfoLayout.addComponent(label);

        final Label takeTimeLabel = new Label("Depending on the number of cluster nodes this can take a few seconds.");
        takeTimeLabel.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(progressBar, loadingInfoLayout, takeTimeLabel);

        return loadingLayout;
    }

    /**
     * Chooses build or update by whether both the middle and bottom rows are already children of
     * contentLayout. On the first call both fields are still null and getComponentIndex gives -1,
     * so buildDashboard runs. Later calls find both rows and only update values.
     */
    private void refreshContent() {
        final boolean isUpdate = contentLayout.getComponentIndex(middleLayout) != -1 && contentLayout.getComponentIndex(bottomLayout) != -1;

        if (isUpdate) {
            updateDashboard();
        } else {
            buildDashboard();
        }
    }

    /**
     * Every row is built from fields the listener sets just before this runs, so licenseData,
     * nodeStats and attentionLog must already hold data.
     */
    private void buildDashboard() {
        // first row with tabs
        final HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setSizeFull();
        topLayout.setId("dashboard-tabs");
        topLayout.setMargin(true);
        topLayout.setStyleName("hmq-dashboard-top");

        // Assigns the seven tab fields, so it must run before they are added to topLayout below.
        updateTabs(true);

        topLayout.addComponents(connectionsTab, incomingTab, outgoingTab, subscriptionsTab, retainedTab, queuedTab, nodesTab);

        // second row with stats and attention log
        middleLayout = new HorizontalLayout();
        middleLayout.setSizeFull();
        middleLayout.setSpacing(true);
        middleLayout.setId("dashboard-graph-log");
        middleLayout.setStyleName("hmq-dashboard-middle");

        // Creates all seven stats tabs and then calls tabFactory.initStats. Only the connections
        // tab goes into this row.
        updateStatsTabs(true);
        // connectionCount is read from tabFactory. It must be set
        // before updateAttentionLog and updateLicenseInfo, which both read it.
        connectionCount = tabFactory.getCurrentConnections();
        updateAttentionLog(true);

        middleLayout.addComponents(connectionsStatsTab, attentionLogView);
        // Splits the row about 55% stats tab and 45% attention log; the bottom row below splits 35% / 65%.
        middleLayout.setExpandRatio(connectionsStatsTab, 0.55f);
        middleLayout.setExpandRatio(attentionLogView, 0.45f);

        // third row with license info and node stats
        bottomLayout = new HorizontalLayout();
        bottomLayout.setSizeFull();
        bottomLayout.setSpacing(true);
        bottomLayout.setId("dashboard-license-stats");
        bottomLayout.setStyleName("hmq-dashboard-bottom");

        // Both read fields the listener set: licenseData together with connectionCount, and
        // nodeStats together with localNodeId.
        updateLicenseInfo(true);
        updateNodeStatisticsView(true);

        bottomLayout.addComponents(licenseInfoView, nodeStatisticsView);
        bottomLayout.setExpandRatio(licenseInfoView, 0.35f);
        bottomLayout.setExpandRatio(nodeStatisticsView, 0.65f);

        // assemble
        contentLayout.addComponents(topLayout, middleLayout, bottomLayout);
    }

    /**
     * Requires buildDashboard to have run, since it works only on the widget fields that the build
     * created.
     */
    private void updateDashboard() {
        updateStatsTabs(false);
        updateTabs(false);
        // The count is refreshed before the attention log and license info read it, as in buildDashboard.
        connectionCount = tabFactory.getCurrentConnections();
        updateAttentionLog(false);

        updateLicenseInfo(false);
        updateNodeStatisticsView(false);
    }

    /**
     * Each of these helpers constructs its widget when build is true and pushes new data into the
     * existing widget when it is false. The false path depends on the true path having run once.
     */
    private void updateAttentionLog(final boolean build) {
        if (build) {
            attentionLogView = new AttentionLogView(attentionLog, connectionCount);
        } else {
            attentionLogView.update(attentionLog, connectionCount);
        }
    }

    /**
     * The local node id is passed only at construction; updates change just the node map.
     */
    private void updateNodeStatisticsView(final boolean build) {
        if (build) {
            nodeStatisticsView = new NodeStatisticsView(nodeStats, localNodeId);
        } else {
            nodeStatisticsView.updateNodes(nodeStats);
        }
    }

    private void updateLicenseInfo(final boolean build) {
        if (build) {
            licenseInfoView = new LicenseInfoView(licenseData, connectionCount);
        } else {
            licenseInfoView.updateLicense(licenseData, connectionCount);
        }
    }

    /**
     * On build, each tab gets the base style plus a per-type style name. On update, tabFactory
     * refreshes each tab by its type key alone, without receiving the tab component.
     */
    private void updateTabs(final boolean build) {
        if (build) {
            connectionsTab = tabFactory.createTab(CONNECTIONS_TAB);
            connectionsTab.setStyleName("hmq-dashboard-tab connections");

            incomingTab = tabFactory.createTab(INCOMING_TAB);
            incomingTab.setStyleName("hmq-dashboard-tab incoming");

            outgoingTab = tabFactory.createTab(OUTGOING_TAB);
            outgoingTab.setStyleName("hmq-dashboard-tab outgoing");

            subscriptionsTab = tabFactory.createTab(SUBSCRIPTIONS_TAB);
            subscriptionsTab.setStyleName("hmq-dashboard-tab subscriptions");

            retainedTab = tabFactory.createTab(RETAINED_TAB);
            retainedTab.setStyleName("hmq-dashboard-tab retained");

            queuedTab = tabFactory.createTab(QUEUED_TAB);
            queuedTab.setStyleName("hmq-dashboard-tab queued");

            nodesTab = tabFactory.createTab(NODES_TAB);
            nodesTab.setStyleName("hmq-dashboard-tab nodes");
        } else {
            tabFactory.updateTab(CONNECTIONS_TAB);
            tabFactory.updateTab(INCOMING_TAB);
            tabFactory.updateTab(OUTGOING_TAB);
            tabFactory.updateTab(SUBSCRIPTIONS_TAB);
            tabFactory.updateTab(RETAINED_TAB);
            tabFactory.updateTab(QUEUED_TAB);
            tabFactory.updateTab(NODES_TAB);
        }
    }

    /**
     * The update branch leaves the stats tabs untouched. It hands the second child of each top-row
     * tab to tabFactory.updateTabValue, so every tab from createTab must hold at least two
     * components.
     */
    private void updateStatsTabs(final boolean build) {
        if (build) {
            connectionsStatsTab = tabFactory.createStatsTab(CONNECTIONS_TAB);

            incomingStatsTab = tabFactory.createStatsTab(INCOMING_TAB);

            outgoingStatsTab = tabFactory.createStatsTab(OUTGOING_TAB);

            subscriptionsStatsTab = tabFactory.createStatsTab(SUBSCRIPTIONS_TAB);

            retainedStatsTab = tabFactory.createStatsTab(RETAINED_TAB);

            queuedStatsTab = tabFactory.createStatsTab(QUEUED_TAB);

            nodesStatsTab = tabFactory.createStatsTab(NODES_TAB);

            // Called once, after all seven stats tabs exist.
            tabFactory.initStats();
        } else {

            tabFactory.updateTabValue(connectionsTab.getComponent(1), CONNECTIONS_TAB);
            tabFactory.updateTabValue(incomingTab.getComponent(1), INCOMING_TAB);
            tabFactory.updateTabValue(outgoingTab.getComponent(1), OUTGOING_TAB);
            tabFactory.updateTabValue(subscriptionsTab.getComponent(1), SUBSCRIPTIONS_TAB);
            tabFactory.updateTabValue(retainedTab.getComponent(1), RETAINED_TAB);
            tabFactory.updateTabValue(queuedTab.getComponent(1), QUEUED_TAB);
            tabFactory.updateTabValue(nodesTab.getComponent(1), NODES_TAB);
        }
    }

    /**
     * Maps a tab label to its stats tab. 'Cluster Nodes' and any unmatched label both fall through
     * to nodesStatsTab. A null type throws NullPointerException from the string switch, and every
     * result is null before the first build.
     */
    public VerticalLayout getTabLayout(final String type) {

        switch (type) {
            case "Connections":
                return connectionsStatsTab;
            case "MQTT Messages Incoming":
                return incomingStatsTab;
            case "MQTT Messages Outgoing":
                return outgoingStatsTab;
            case "Subscriptions":
                return subscriptionsStatsTab;
            case "Retained Messages":
                return retainedStatsTab;
            case "Queued Messages":
                return queuedStatsTab;
            case "Cluster Nodes":
            default:
                return nodesStatsTab;
        }
    }

    @Override
    public String getViewName() {
        return DEFAULT_TITLE;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    /**
     * Null until loadContent has run on the executor.
     */
    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Returns the panel that createFooter last built, or null if createFooter has not run yet.
     */
    @Override
    public VerticalLayout createHeader() {
        return loadingLayout;
    }

    /**
     * Null until the first data update has built the dashboard.
     */
    public HorizontalLayout getGraphLayout() {
        return middleLayout;
    }

    public VerticalLayout getAttentionLogView() {
        return attentionLogView;
    }

    /**
     * Callback registered with the metrics service. It is bound to the UI captured in loadContent
     * and reports that UI through getUI.
     */
    private class DashboardDataListener implements DataListener {

        private final UI ui;

        private DashboardDataListener(final UI ui) {
            this.ui = ui;
        }

        /**
         * Returns without changes when there is no UI or the map has no entry for localNodeId, so
         * a snapshot missing this node leaves the dashboard as it was.
         */
        @Override
        public void onDataUpdate(final Map<String, NodeStatistics> nodeStatisticsMap, final License license, final List<AttentionEntry> attentionLog) {
            if (ui == null) {
                return;
            }

            final NodeStatistics localNodeStatistics = nodeStatisticsMap.get(localNodeId);
            if (localNodeStatistics == null) {
                return;
            }

            // The fields are set before taking the lock and are then read by refreshContent inside
            // it.
            licenseData = license;
            tabFactory.setClusterNodeCounts(localNodeStatistics.getClusterNodeCounts());
            tabFactory.setNodeStatistics(nodeStatisticsMap);
            // Builds a new TreeMap each time, keyed by the id each entry reports rather than by
            // the incoming map key. When entries report the same id, the last one iterated wins.
            // For example, nodes 'b' and 'a' come out as 'a', 'b', which is the order in which
            // NodeStatisticsView appends new tabs.
            nodeStats = new TreeMap<>();
            for (final NodeStatistics nodeStatistics : nodeStatisticsMap.values()) {
                nodeStats.put(nodeStatistics.getNodeId(), nodeStatistics.getStatsSource());
            }
            DashboardView2.this.attentionLog = attentionLog;

            final VaadinSession session = ui.getSession();
            // Component changes happen under the session lock. The finally block releases it even
            // if refreshContent or push throws.
            session.lock();
            try {
                refreshContent();

                // Only the first update swaps the loading panel for the content; later updates
                // find the panel already hidden.
                if (loadingLayout.isVisible()) {
                    loadingLayout.setVisible(false);
                    contentLayout.setVisible(true);
                }
                // Sends the changes to the client while the lock is still held.
                ui.push();
            } finally {
                session.unlock();
            }

        }

        @Override
        public UI getUI() {
            return ui;
        }
    }

}
