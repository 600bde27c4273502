/*
 * Turns per-node broker statistics into dashboard tabs, each with a small sparkline, and into full
 * time-series graphs for seven fixed titles. Each title string drives a set of switches that
 * choose its colour index, its pair of chart fields and its per-node sample source. The cluster
 * nodes title is the default branch in each switch, so any unmatched title is handled as cluster
 * nodes. Tab charts get series summed across nodes by mergeSeries, cut off at the earliest latest
 * timestamp from getLastTimestamp. Full charts instead get the raw cluster node counts and node
 * statistics and compute their own values. setView must run before any tab is built, and every
 * createStatsTab call must come before initStats.
 */
package dashboard3;

import dashboard.model.NodeSample;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.data.util.converter.StringToDoubleConverter;
import com.vaadin.data.util.converter.StringToLongConverter;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import config.ConfigReader;
import dashboard.ChartSelectionHandler;
import dashboard.TabClickListener;
import dashboard.model.NodeStatistics;
import webui.controls.ResetZoomButton;
import widgets.HelpButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Inject;

/**
 * Builds the dashboard's sparkline tabs and full graphs for one fixed set of titles. setView,
 * setNodeStatistics and setClusterNodeCounts must all be called before any tab or graph is created,
 * because creating one reads all three.
 */
public class DashboardView {

    //
    // Titles of tabs and full graphs
    //
    @VisibleForTesting
    static final String connectionsTitle = "Connections";

    @VisibleForTesting
    static final String incomingTitle = "MQTT Messages Incoming";

    @VisibleForTesting
    static final String outgoingTitle = "MQTT Messages Outgoing";

    @VisibleForTesting
    static final String subscriptionsTitle = "Subscriptions";

    @VisibleForTesting
    static final String retainedTitle = "Retained Messages";

    @VisibleForTesting
    static final String queuedTitle = "Queued Messages";

    @VisibleForTesting
    static final String clusterNodesTitle = "Cluster Nodes";

    /**
     * Sparkline per title, assigned in createTab and read back through getChart. Each stays null
     * until createTab runs for its title, so updateTab needs createTab first.
     */
    private SparklineChart connectionsChart;

    private SparklineChart incomingChart;

    private SparklineChart outgoingChart;

    private SparklineChart subscriptionsChart;

    private SparklineChart retainedChart;

    private SparklineChart queuedChart;

    private SparklineChart clusterNodesChart;

    /**
     * Full graph per title, assigned in createStatsTab. updateTabValue casts and refreshes these,
     * so the matching createStatsTab must have run.
     */
    private TimeSeriesChart connectionsFullChart;

    private TimeSeriesChart incomingFullChart;

    private TimeSeriesChart outgoingFullChart;

    private TimeSeriesChart subscriptionsFullChart;

    private TimeSeriesChart retainedFullChart;

    private TimeSeriesChart queuedFullChart;

    private TimeSeriesChart clusterNodesFullChart;

    /**
     * Created in setView with the default locale. It formats every displayed value, including the
     * " / s" rates.
     */
    private NumberFormat numberFormat;

    /**
     * Description label of every tab in creation order, handed out live by getLabels.
     */
    private List<Label> labels;

    /**
     * Maps each full chart to its own reset button. initStats gives this same map to every button
     * and selection handler.
     */
    private Map<Chart, ResetZoomButton> resetButtons;

    /**
     * Seeded from the connections sparkline's last value in createTabChart and replaced only by
     * updateConnectionCount. updateTab does not change it.
     */
    private Long connectionCount = 0L;

    /**
     * Timestamp to number of cluster nodes. It is handed unchanged to the cluster nodes sparkline
     * and to every full chart refresh.
     */
    private ConcurrentSkipListMap<Long, Long> clusterNodeCounts;

    /**
     * Only the values are iterated here; the keys are never read.
     */
    private Map<String, NodeStatistics> nodeStatistics;

    /**
     * Passed on to each tab's click listener.
     */
    private DashboardView2 view;

    //
    // Plot intervals and maximum plot counts
    //
    private int tabPlotInterval;

    /**
     * Upper bound on points kept by each sparkline.
     */
    private int tabPlotCountMax;

    /**
     * Milliseconds between full graph points. createDescription shows it divided by 1000 with
     * integer division, so 5000 reads as 5 seconds.
     */
    private int fullPlotInterval;

    private int fullPlotCountMax;

    private final ConfigReader configService;

    @Inject
    public DashboardView(final ConfigReader configService) {
        this.configService = configService;
    }

    public void setView(final DashboardView2 view) {
        this.numberFormat = NumberFormat.getInstance();
        this.view = view;
        // Creating new collections means a second setView call discards the labels and reset
        // buttons registered earlier.
        this.labels = new ArrayList<>();
        this.resetButtons = new HashMap<>();
        // The four plot settings are read from configuration only here, once per setView call.
        this.tabPlotInterval = configService.getInt("webinterface.dashboard.tab.plot_interval");
        this.tabPlotCountMax = configService.getInt("webinterface.dashboard.tab.plot_count_max");
        this.fullPlotInterval = configService.getInt("webinterface.dashboard.full_graph.plot_interval");
        this.fullPlotCountMax = configService.getInt("webinterface.dashboard.full_graph.plot_count_max");
    }

    public VerticalLayout createTab(final String tabName) {

        VerticalLayout vl = new VerticalLayout();
        vl.setSizeFull();
        vl.setWidth(85, Sizeable.Unit.PERCENTAGE);
        vl.setStyleName("hmq-dashboard-tab");

        Label description = new Label(tabName);
        description.setStyleName("hmq-dashboard-tab-name");
        // Every tab's label is collected, whatever its title.
        this.labels.add(description);

        // The connections tab starts out marked as the selected one.
        if (tabName.equals(DashboardView.connectionsTitle)) {
            description.addStyleName("hmq-dashboard-selected-tab");
        }

        final Label numbers = new Label();
        // createTabChart replaces this converter with a StringToLongConverter before any value is
        // set.
        numbers.setConverter(new StringToDoubleConverter());

        // Besides building the chart, this call writes the current value into numbers.
        final SparklineChart chart = this.createTabChart(tabName, numbers);

        switch (tabName) {
            case DashboardView.connectionsTitle:
                this.connectionsChart = chart;
                break;
            case DashboardView.incomingTitle:
                this.incomingChart = chart;
                break;
            case DashboardView.outgoingTitle:
                this.outgoingChart = chart;
                break;
            case DashboardView.subscriptionsTitle:
                this.subscriptionsChart = chart;
                break;
            case DashboardView.retainedTitle:
                this.retainedChart = chart;
                break;
            case DashboardView.queuedTitle:
                this.queuedChart = chart;
                break;
            // Reached by the cluster nodes title and by any title not listed above.
            default:
                this.clusterNodesChart = chart;
        }

        vl.addComponents(description, numbers, chart);
        vl.setComponentAlignment(description, Alignment.TOP_CENTER);
        vl.setComponentAlignment(numbers, Alignment.MIDDLE_CENTER);
        vl.setComponentAlignment(chart, Alignment.BOTTOM_CENTER);

        // The listener gets the label, the outer view and this object.
        vl.addLayoutClickListener(new TabClickListener(description, this.view, this));

        return vl;
    }

    private SparklineChart createTabChart(final String key, final Label numbers) {
        // Samples at or after this timestamp are summed only where every node has them.
        final long last = this.getLastTimestamp(key);
        final ConcurrentSkipListMap<Long, Long> data = this.mergeSeries(key, last);
        // The plot index doubles as the colour index, so a title keeps the same colour in its tab
        // and in its full graph.
        final SparklineChart sc = new SparklineChart(ChartType.AREA, this.getPlotIndex(key), key, this.tabPlotCountMax, this.tabPlotInterval);
        // The first addData builds the chart and returns the last merged value; for example
        // {1000:3, 2000:5} returns 5.
        final long lastValue = sc.addData(data);

        numbers.setConverter(new StringToLongConverter());

        if (key.equals(DashboardView.connectionsTitle)) {
            this.connectionCount = lastValue;
        }

        // Incoming and outgoing are per-second rates from toRates, hence the suffix.
        if (key.equals(DashboardView.incomingTitle) || key.equals(DashboardView.outgoingTitle)) {
            numbers.setValue(this.numberFormat.format(lastValue) + " / s");
        } else {
            numbers.setValue(this.numberFormat.format(lastValue));
        }
        return sc;
    }

    /**
     * Only the chart is refreshed; the value returned by addData is dropped, and the number label
     * is set by updateTabValue instead.
     */
    public void updateTab(final String tabName) {
        final SparklineChart chart = (SparklineChart) this.getChart(tabName, false);
        final long last = this.getLastTimestamp(tabName);
        final ConcurrentSkipListMap<Long, Long> data = this.mergeSeries(tabName, last);
        chart.addData(data);
    }

    /**
     * Returns the smallest of the nodes' latest sample timestamps, 0 when there are no nodes. With
     * node A ending at 5000 and node B at 4000, the result is 4000. The loop stops at the first
     * node with no samples, so the result covers only the nodes visited before it, and is 0 if
     * that node is the first.
     */
    public long getLastTimestamp(final String tabName) {
        long last = 0;
        for (final NodeStatistics ns : this.nodeStatistics.values()) {
            final ConcurrentSkipListMap<Long, Long> values = this.getNodeSamples(ns, tabName);
            if (values.isEmpty()) {
                break;
            }
            final long lastXNode = values.lastKey();
            if (last == 0) {
                last = lastXNode;
            } else {
                // find the smallest value in order to ensure, that all
                // node's samples have a minimum for this timestamp
                last = (lastXNode < last) ? lastXNode : last;
            }
        }
        return last;
    }

    /**
     * Returns null for a title whose chart has not been created yet.
     */
    private Chart getChart(final String tabName, final boolean fullChart) {

        switch (tabName) {
            case DashboardView.connectionsTitle:
                return fullChart ? this.connectionsFullChart : this.connectionsChart;

            case DashboardView.incomingTitle:
                return fullChart ? this.incomingFullChart : this.incomingChart;

            case DashboardView.outgoingTitle:
                return fullChart ? this.outgoingFullChart : this.outgoingChart;

            case DashboardView.subscriptionsTitle:
                return fullChart ? this.subscriptionsFullChart : this.subscriptionsChart;

            case DashboardView.retainedTitle:
                return fullChart ? this.retainedFullChart : this.retainedChart;

            case DashboardView.queuedTitle:
                return fullChart ? this.queuedFullChart : this.queuedChart;

            default:
                return fullChart ? this.clusterNodesFullChart : this.clusterNodesChart;
        }
    }

    /**
     * Returns a layout with the title, the help button, the full graph and its reset zoom button.
     */
    public VerticalLayout createStatsTab(final String chartTitle) {

        final VerticalLayout vl = new VerticalLayout();

        vl.setSpacing(true);
        vl.setStyleName("hmq-dashboard-graph");

        final HorizontalLayout hl = new HorizontalLayout();

        String legendTitle;

        // Only the cluster nodes graph keeps its plain title; all others name the per-node
        // stacking.
        if (chartTitle.equals(DashboardView.clusterNodesTitle)) {
            legendTitle = chartTitle;
        } else {
            legendTitle = chartTitle + " by cluster node (stacked)";
        }

        hl.addComponent(new Label(legendTitle));

        final HelpButton description = this.createDescription(chartTitle);

        hl.addComponent(description);
        hl.setStyleName("hmq-sub-title");

        // The argument order differs from SparklineChart: count and interval come before the
        // colour index.
        final TimeSeriesChart chart = new TimeSeriesChart(ChartType.AREA, this.fullPlotCountMax, this.fullPlotInterval, this.getPlotIndex(chartTitle), chartTitle, this);
        // A fresh chart immediately draws the cluster node counts and the node statistics, so
        // createStatsTab needs both to be set.
        chart.refresh(this.clusterNodeCounts, this.nodeStatistics);

        final ResetZoomButton reset;

        switch (chartTitle) {
            case DashboardView.connectionsTitle:
                this.connectionsFullChart = chart;
                break;
            case DashboardView.incomingTitle:
                this.incomingFullChart = chart;
                break;
            case DashboardView.outgoingTitle:
                this.outgoingFullChart = chart;
                break;
            case DashboardView.subscriptionsTitle:
                this.subscriptionsFullChart = chart;
                break;
            case DashboardView.retainedTitle:
                this.retainedFullChart = chart;
                break;
            case DashboardView.queuedTitle:
                this.queuedFullChart = chart;
                break;
            default:
                this.clusterNodesFullChart = chart;
                break;
        }

        // The button is bound to this one chart; initStats then links it to the rest.
        reset = new ResetZoomButton(chart);
        // Each full chart is registered with its reset button. initStats links only the
        // charts present in this map.
        this.resetButtons.put(chart, reset);

        vl.addComponents(hl, chart, reset);

        return vl;
    }

    /**
     * Builds two HTML text blocks for the help button. The first describes the chart, with a
     * replication note for subscriptions, retained and queued messages. The second explains legend
     * selection and zoom.
     */
    private HelpButton createDescription(final String description) {

        final HelpButton hb = new HelpButton(description);

        StringBuilder sb = new StringBuilder();

        if (description.equals(DashboardView.clusterNodesTitle)) {
            sb.append("In this chart you can see how many <font>");
            sb.append(description);
            sb.append("</font> were connected in the last hour. ");
        } else {
            sb.append("In this chart you can see all <font>");
            sb.append(description);
            sb.append("</font> stacked by cluster node for one hour. ");
        }

        if (description.equals(DashboardView.subscriptionsTitle) || description.equals(DashboardView.retainedTitle) || description.equals(DashboardView.queuedTitle)) {
            sb.append("<br/><br/> The amount of <font>");
            sb.append(description);
            sb.append("</font> are multiplied by the replication count plus one. E.g. if there are 100 <font>");
            sb.append(description);
            sb.append("</font> at one node and the replication count is 1, there will be 100 <font>");
            sb.append(description);
            sb.append("</font> at another node. In total 200.");
        }

        StringBuilder sb1 = new StringBuilder();

        if (!description.equals(DashboardView.clusterNodesTitle)) {
            sb1.append("You can select and deselect nodes by clicking on their legend item on the right side. <br/><br/>");
        }

        sb1.append("To zoom in, hold down the left mouse button and select an area you want to see in more detail. The zoom is global for every chart. E.g. if you zoom in at connections and switch to subscriptions the zoom is still applied. For a zoom reset just click 'reset zoom' in the upper right corner. The minimum zoom is 30 seconds.  If zoomed in, the chart will not be updated. <br/><br/>The distance between two measure points is ");
        // Integer division: an interval of 5000 ms prints as 5, and 1500 prints as 1.
        sb1.append(this.fullPlotInterval / 1000);
        sb1.append(" seconds. To view another chart, just click on the small preview chart above. The selected chart will be marked with its name underlined.");

        // The chart description and the usage help go in as two separate text lines.
        hb.addTextLines(sb.toString(), sb1.toString());
        return hb;
    }

    /**
     * Call this after every createStatsTab. A chart created later gets no selection listener, and
     * no reset button is linked to it.
     */
    public void initStats() {
        // link every reset button to all charts and register the selection listeners
        for (final Chart key : this.resetButtons.keySet()) {
            // Every button gets the full map, so a reset can reach every chart, and each chart
            // gets a selection handler built on the same map.
            this.resetButtons.get(key).setLinkedCharts(this.resetButtons);
            key.addChartSelectionListener(new ChartSelectionHandler(this.resetButtons));
        }
    }

    /**
     * valueLabel must be a Label, or the casts below throw. The value shown is whatever the full
     * chart's refresh returns.
     */
    public void updateTabValue(final Component valueLabel, final String key) {
        final TimeSeriesChart tsc = (TimeSeriesChart) this.getChart(key, true);
        final long lastValue = tsc.refresh(this.clusterNodeCounts, this.nodeStatistics);
        if (key.equals(DashboardView.incomingTitle) || key.equals(DashboardView.outgoingTitle)) {
            ((Label) valueLabel).setValue(this.numberFormat.format(lastValue) + " / s");
        } else {
            ((Label) valueLabel).setValue(this.numberFormat.format(lastValue));
        }
    }

    /**
     * Indexes follow the order of the titles, 0 to 5, and the default gives 6 for cluster nodes
     * and any other title.
     */
    private int getPlotIndex(final String key) {
        switch (key) {
            case DashboardView.connectionsTitle:
                return 0;
            case DashboardView.incomingTitle:
                return 1;
            case DashboardView.outgoingTitle:
                return 2;
            case DashboardView.subscriptionsTitle:
                return 3;
            case DashboardView.retainedTitle:
                return 4;
            case DashboardView.queuedTitle:
                return 5;
            default:
                return 6;
        }
    }

    /**
     * Computes the samples for this key summed over all nodes.<br/> Samples at or after the given last timestamp
     * are only used if every node reported them. For the cluster nodes key the stored series is returned as it is.
     *
     * @return a merged graph over all nodes
     */
    private ConcurrentSkipListMap<Long, Long> mergeSeries(final String key, final Long last) {
        final ConcurrentSkipListMap<Long, Long> merged;

        // The cluster node count map itself is returned, not a sum. The chart that receives it keeps the
        // same instance.
        if (key.equals(DashboardView.clusterNodesTitle)) {
            // The returned map is this field itself, so the sparkline and this view share one
            // instance and each sees changes made through the other.
            merged = this.clusterNodeCounts;
        } else {
            // For every other title a new map is built on each call and summed key by key across
            // the nodes.
            merged = new ConcurrentSkipListMap<>();

            for (final NodeStatistics ns : this.nodeStatistics.values()) {
                final ConcurrentSkipListMap<Long, Long> nodeData = this.getNodeSamples(ns, key);
                for (final Map.Entry<Long, Long> kv : nodeData.entrySet()) {
                    final Long value = kv.getValue();
                    final Long k = kv.getKey();
                    // skip samples at or after the last timestamp that not all nodes reported yet
                    if (last == null || k < last || this.isPresentInAllNodes(k, key)) {
                        if (merged.get(k) == null) {
                            merged.put(k, value);
                        } else {
                            merged.put(k, merged.get(k) + value);
                        }
                    }
                }
            }
        }
        return merged;
    }

    /**
     * For incoming and outgoing, every call rebuilds each node's rate map through getNodeSamples.
     * This check therefore runs once per sample, per node.
     */
    private boolean isPresentInAllNodes(final Long timestamp, final String key) {
        // Returns false at the first node lacking the timestamp, and true when there are no nodes
        // at all.
        for (final NodeStatistics ns : this.nodeStatistics.values()) {
            final ConcurrentSkipListMap<Long, Long> nodeData = this.getNodeSamples(ns, key);
            if (!nodeData.containsKey(timestamp)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Connections, subscriptions, retained and queued series are returned as stored. Incoming and
     * outgoing series are rebuilt as new rate maps on each call.
     */
    public ConcurrentSkipListMap<Long, Long> getNodeSamples(final NodeStatistics cn, final String key) {
        switch (key) {
            case DashboardView.connectionsTitle:
                return cn.getConnections();
            case DashboardView.incomingTitle:
                return this.toRates(cn.getIncomingMessages());
            case DashboardView.outgoingTitle:
                return this.toRates(cn.getOutgoingMessages());
            case DashboardView.subscriptionsTitle:
                return cn.getSubscriptions();
            case DashboardView.retainedTitle:
                return cn.getRetainedMessages();
            case DashboardView.queuedTitle:
                return cn.getQueuedMessages();
            default:
                return cn.getQueuedMessages();
        }
    }

    /**
     * Example: counts 0, 100 and 300 at sample times 0, 2000 and 4000 give {0:50, 2000:50,
     * 4000:100}. One sample gives a single 0 entry, and an empty input gives an empty map.
     */
    private ConcurrentSkipListMap<Long, Long> toRates(final ConcurrentSkipListMap<Long, NodeSample> absolutes) {
        final ConcurrentSkipListMap<Long, Long> rates = new ConcurrentSkipListMap<>();

        double time;
        double messages;
        double rate;
        NodeSample previous;

        // messages per second between neighbouring samples; the first sample gets the rate of the second
        int i = 0;
        for (final Long k : absolutes.keySet()) {
            final NodeSample ns = absolutes.get(k);
            if (i++ == 0) {
                rates.put(k, 0L);
            } else {
                // The time difference uses each sample's own timestamp, not the map key.
                // lowerEntry never returns null here, because this branch skips the first key.
                previous = absolutes.lowerEntry(k).getValue();
                time = ns.getTimestamp() - previous.getTimestamp();
                messages = ns.getMessageCount() - previous.getMessageCount();
                // Multiplying by 1000 turns a count per millisecond into a count per second. The
                // cast to long then truncates, so 49.9 becomes 49.
                rate = (messages / time) * 1000;
                rates.put(k, (long) rate);
                if (i == 2) {
                    rates.put(rates.firstKey(), (long) rate);
                }
            }
        }
        return rates;
    }

    /**
     * Kept by reference and shared with the cluster nodes sparkline and the full charts.
     */
    public void setClusterNodeCounts(final ConcurrentSkipListMap<Long, Long> clusterNodeCounts) {
        this.clusterNodeCounts = clusterNodeCounts;
    }

    public void setNodeStatistics(final Map<String, NodeStatistics> nodeStatistics) {
        this.nodeStatistics = nodeStatistics;
    }

    /**
     * Returns the live list, so callers see labels added later.
     */
    public List<Label> getLabels() {
        return this.labels;
    }

    /**
     * Not refreshed by updateTab; only createTabChart and updateConnectionCount change it.
     */
    public Long getCurrentConnections() {
        return this.connectionCount;
    }

    public void updateConnectionCount(final long connectionCount) {
        this.connectionCount = connectionCount;
    }
}
