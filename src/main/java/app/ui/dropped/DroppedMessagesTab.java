/*
 * Tab view that shows dropped-message charts and a per-client detail panel. loadContent builds the
 * layout on the frontend executor and completes a future with the root layout, or with any
 * exception thrown while building. After building, it registers a ChartUpdateListener with the
 * dropped-message service. On each metrics update, with the Vaadin session locked, that listener
 * feeds both charts, swaps the loading layout for the content, shows or hides the reason chart,
 * refreshes the detail panel once, and pushes. handleEvent is reached through the event bus this
 * tab registers with, and removes that listener when a PayloadHolder carries a DroppedMessagesTab.
 */
package app.ui.dropped;

import snapshot.ClientSnapshot;
import app.util.EventDispatcher;
import app.util.PayloadHolder;
import app.view.AbstractView;
import app.web.ContentLoader;
import app.webinterface.executor.FrontendExecutor;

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

import webinterface.metrics.DroppedMessageService;
import webinterface.metrics.MetricsListener;
import webinterface.metrics.MetricsServiceProvider;

import widgets.HeaderBar;
import widgets.HelpButton;
import widgets.HorizontalRule;

import java.util.Map;

import javax.inject.Inject;

public class DroppedMessagesTab extends AbstractView {

    private final ListeningExecutorService executor;
    public static final String title = "Dropped Messages";
    public static final Resource icon = FontAwesome.CARET_RIGHT;
    /**
     * Also set as the id of the root layout in loadContent.
     */
    public static final String tabId = "DroppedMessages";

    /**
     * Returned by getViewName.
     */
    private static final String description = "Clients with dropped messages";
    private static final String styleName = "hmq-title";

    private static final int pageSize = 12;

    private final StackedDropChart stackedChart;
    private final ReasonChart reasonChart;

    private ClientDetailPanel detailPanel;


    /**
     * The dropped-message service from the provider. It is used for listener registration here and
     * is also handed to ClientDetailPanel.
     */
    private final DroppedMessageService listenerRegistry;


    /**
     * The layout fields are assigned by loadContent, buildCharts, buildDetails and createFooter,
     * and stay null until their builder runs.
     */
    private CssLayout root;
    private VerticalLayout content;


    private HorizontalLayout mainLayout;
    private HorizontalLayout reasonsPanel;

    private VerticalLayout loadingLayout;
    private ProgressBar progressBar;
    private HorizontalLayout refreshInfo;

    /**
     * The registered listener. It is null until loadContent has run, which handleEvent checks
     * before removing it.
     */
    @VisibleForTesting MetricsListener listener;

    private final EventDispatcher eventBus;


    @Inject
    DroppedMessagesTab(HeaderBar headerBar,
                       ContentLoader contentLoader,
                       EventDispatcher eventBus,
                       @FrontendExecutor ListeningExecutorService executor,
                       StackedDropChart stackedChart,
                       ReasonChart reasonChart,
                       MetricsServiceProvider metricsServiceProvider) {
        super(headerBar, contentLoader, eventBus, executor);
        this.executor = executor;
        this.stackedChart = stackedChart;
        this.reasonChart = reasonChart;
        this.listenerRegistry = metricsServiceProvider.getService();
        this.eventBus = eventBus;
        // Registering in the constructor means handleEvent receives PayloadHolder events from this
        // point on.
        this.eventBus.register(this);
    }


    @Subscribe
    public void handleEvent(@NotNull final PayloadHolder event) {

        Preconditions.checkNotNull(event, "Event must not be null");


        // The check is on type only, so a payload holding any DroppedMessagesTab instance removes
        // this tab's listener.
        if (event.getPayload() instanceof DroppedMessagesTab) {
            if (listener != null) {
                listenerRegistry.removeListener(listener);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenableFuture<Component> loadContent() {

        // Returned before the work runs. Callers get the root or the exception through it.
        final SettableFuture<Component> future = SettableFuture.create();

        this.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    root = createRootLayout();
                    content = new VerticalLayout();

                    content.setId("hmq-content");
                    // Hidden until the first metrics update; onMetricsUpdate then shows it and hides the
                    // loading layout.
                    content.setVisible(false);
                    // Captured here and given to the listener, which skips every update when it is
                    // null.
                    UI ui = getUI();

                    // Both builders add to content, so they must follow its creation. The listener
                    // is registered only after they finish, so onMetricsUpdate never sees detailPanel or
                    // reasonsPanel unset.
                    buildCharts();
                    buildDetails();

                    listener = new ChartUpdateListener(ui);
                    listenerRegistry.addListener(listener);

                    root.addComponents(content);
                    root.setId(tabId);

                    // Reached only if every step above succeeded. Any exception goes to
                    // setException instead.
                    future.set(root);

                } catch (Exception ex) {
                    future.setException(ex);
                }
            }
        });

        return future;
    }


    /**
     * Lays out the stacked chart and the reason chart side by side, at 60% and 40% of the width,
     * each under a header row with a help button. reasonsPanel is kept in a field so the listener
     * can hide that header together with an empty reason chart.
     */
    private void buildCharts() {

        mainLayout = new HorizontalLayout();
        mainLayout.setSizeFull();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);

        VerticalLayout chartsArea = new VerticalLayout();
        VerticalLayout reasonsArea = new VerticalLayout();

        HorizontalLayout sentChartHeader = new HorizontalLayout();
        reasonsPanel = new HorizontalLayout();

        sentChartHeader.setStyleName("hmq-sub-title");
        sentChartHeader.addStyleName("hmq-chart-title");

        reasonsPanel.setStyleName("hmq-sub-title");
        reasonsPanel.addStyleName("hmq-chart-title");


        Label chartLabel = new Label("Dropped messages by reason (stacked)");
        Label reasonsLabel = new Label("Dropped message reasons");

        // The chart components themselves are injected.
        final HelpButton chartButton = stackedChartHelp();
        final HelpButton reasonsButton = reasonChartHelp();

        sentChartHeader.addComponents(chartLabel, new HorizontalRule(), chartButton);
        reasonsPanel.addComponents(reasonsLabel, new HorizontalRule(), reasonsButton);

        chartsArea.addComponents(sentChartHeader, stackedChart);

        reasonsArea.addComponents(reasonsPanel, reasonChart);

        mainLayout.addComponents(chartsArea, reasonsArea);

        mainLayout.setExpandRatio(chartsArea, 0.6f);
        mainLayout.setExpandRatio(reasonsArea, 0.4f);

        content.addComponent(mainLayout);

    }


    /**
     * Both lines go into one HelpButton. The font tag highlights the term, as in the stacked
     * chart's help.
     */
    private HelpButton reasonChartHelp() {

        HelpButton button = new HelpButton("Dropped message reasons");

        String top = "In this chart you can see all <font>Dropped Messages</font> by reason with total values and percentage. ";

        String bottom = "You can select and deselect reasons by clicking on their legend item below. ";

        button.addTextLines(top, bottom);

        return button;
    }

    /**
     * Builds the same two-line help as reasonChartHelp, here describing the one-hour stacked view
     * and its 10-second spacing.
     */
    private HelpButton stackedChartHelp() {

        final HelpButton button = new HelpButton("Dropped Messages");


        StringBuilder builderTop = new StringBuilder();
        builderTop.append("In this chart you can see all <font>");
        builderTop.append("Dropped Messages");
        builderTop.append("</font> stacked by dropped message reason for one hour. ");

        StringBuilder builderBottom = new StringBuilder();
        builderBottom.append("You can select and deselect reasons by clicking on their legend item on the right side. ");
        builderBottom.append("<br/>The distance between two measure points is 10 seconds. ");

        button.addTextLines(builderTop.toString(), builderBottom.toString());

        return button;
    }

    /**
     * initialize the details area
     */
    private void buildDetails() {
        // Built after buildCharts, so it sits below the charts in content.
        detailPanel = new ClientDetailPanel(listenerRegistry, eventBus, getUI());
        content.addComponent(detailPanel);
    }

    /**
     * Both charts get the same map. It is called only from onMetricsUpdate, with the session lock held.
     */
    private void updateData(@NotNull Map<String, ClientSnapshot> data) {
        stackedChart.updateData(data);
        reasonChart.updateData(data);
    }

    @Override
    public String getViewName() {
        return description;
    }

    @Override
    public String getTitleStyle() {
        return styleName;
    }

    @Override
    public VerticalLayout getContentLayout() {
        return content;
    }


    @Override
    public VerticalLayout createHeader() {
        // Returns loadingLayout as createFooter assigned it, or null if createFooter has not run
        // yet.
        return loadingLayout;
    }


    /**
     * Creates the loading indicator that stays visible until the first metrics update, when the
     * listener hides it. createHeader returns this same layout.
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
        // Indeterminate because the wait for data has no measurable progress.
        progressBar.setIndeterminate(true);

        refreshInfo = new HorizontalLayout();

        refreshInfo.setStyleName("hmq-loading-refresh-info");

        Label refreshLabel = new Label("Refreshing Dropped Message Data....");

        refreshInfo.addComponent(refreshLabel);

        Label hintLabel = new Label("Depending on the number of cluster nodes this can take a few seconds.");

        hintLabel.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(progressBar, refreshInfo, hintLabel);
        return loadingLayout;
    }

    /**
     * Metrics listener bound to one UI. Each update changes components and pushes with that UI's
     * session locked. The finally block releases the lock even when an update throws.
     */
    @VisibleForTesting class ChartUpdateListener implements MetricsListener {

        private final UI ui;
        /**
         * Stays true until the first non-empty update. detailPanel.refresh therefore runs at most
         * once per listener, and not at all while every update is empty.
         */
        private boolean initialRefresh = true;

        ChartUpdateListener(UI ui) {
            this.ui = ui;
        }

        @Override public void onMetricsUpdate(@NotNull Map<String, ClientSnapshot> updatedClients) {

            if (ui == null) return;

            final VaadinSession session = ui.getSession();
            session.lock();

            try {

                updateData(updatedClients);
                // Read after updateData, so it reflects the map just delivered.
                boolean isEmpty = reasonChart.isEmpty();
                // Any update, empty or not, replaces the loading layout with the content.
                loadingLayout.setVisible(false);
                content.setVisible(true);
                if (!isEmpty) {
                    if(initialRefresh) {
                        detailPanel.refresh();
                        initialRefresh = false;
                    }
                    reasonChart.setVisible(true);
                    reasonsPanel.setVisible(true);
                } else {
                    reasonChart.setVisible(false);
                    reasonsPanel.setVisible(false);
                }

                // Pushed while the lock is still held, so the changes above are sent to the
                // browser.
                ui.push();

            } finally {
                session.unlock();
            }
        }


        /**
         * Returns the UI given at construction, which may be null.
         */
        @Override public UI getUi() {
            return ui;
        }
    }


}
