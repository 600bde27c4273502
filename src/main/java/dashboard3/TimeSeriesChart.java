/*
 * Draws a stacked area chart of one metric over time and keeps it current through repeated refresh
 * calls. The first refresh builds the series from scratch: a single series for the cluster-wide
 * metric named Cluster Nodes, otherwise one series per node named "Node " plus the node id. Later
 * refreshes work incrementally: they trim points older than the oldest retained sample, append
 * newer samples, add or drop node series as nodes appear or vanish, and redraw only when something
 * changed. The DashboardView data source supplies per-node samples, caps appends at its last
 * inserted timestamp and receives the connection total. Each refresh returns the newest value,
 * summed across nodes for per-node metrics.
 */
package dashboard3;

import com.google.common.collect.Lists;
import com.hivemq.spi.annotations.NotNull;
import com.vaadin.addon.charts.LegendItemClickEvent;
import com.vaadin.addon.charts.LegendItemClickListener;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.LayoutDirection;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.PlotOptionsArea;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.Stacking;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.addon.charts.model.VerticalAlign;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.model.style.Color;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.addon.charts.util.Util;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import dashboard.model.NodeStatistics;
import webui.charts.BaseChart;

/**
 * Stacked area time series chart, populated for different metrics of the dashboard view.
 * <p/>
 */
public class TimeSeriesChart extends BaseChart {

    private final int                          maxPoints;
    private final int                          plotInterval;
    private final Color                        lineColor;
    private final Color                        fillColor;
    private final String                       metric;
    private final Configuration                chartConfig;
    private final DashboardView                dataSource;
    private       Map<String, NodeStatistics>  nodes;
    private       ConcurrentSkipListMap<Long, Long> samples;
    /**
     * Switches refresh from a full load to incremental updates once the first load has run.
     */
    private       boolean                      firstDraw        = true;
    private       long                         lastValue = 0;
    /**
     * Left edge used when refreshView pins the x-axis range. It is set to the current time on each
     * incremental update and moved back to the oldest sample by trimAndAppend.
     */
    private       Long                         startTime;


    public TimeSeriesChart(
            final ChartType chartType,
            final int maxPoints,
            final int plotInterval,
            final int colorIndex,
            final String metric,
            final DashboardView dataSource) {

        super(chartType);
        this.maxPoints = maxPoints;
        this.plotInterval = plotInterval;
        // colorIndex must be a valid index into both colour lists of the base chart.
        this.lineColor = colors.get(colorIndex);
        this.fillColor = backgroundColors.get(colorIndex);
        this.metric = metric;
        this.dataSource = dataSource;
        // The configuration is fetched before initialize, which configures it in place.
        this.chartConfig = getConfiguration();
        initialize();
    }


    public void initialize() {

        setHeight(300.0f, Sizeable.Unit.PIXELS);
        addLegendItemClickListener(new LegendItemClickListener() {

            @Override
            public void onClick(final LegendItemClickEvent event) {
                // Clicking a legend item toggles its series. The cast assumes each series is a
                // DataSeries, as all series created here are.
                final DataSeries series = (DataSeries) event.getSeries();
                series.setVisible(!series.isVisible());
            }
        });
        // Zooming is allowed on the x axis only, and animation is off so frequent redraws do not
        // replay it.
        chartConfig.getChart().setZoomType(ZoomType.X);
        chartConfig.getChart().setAnimation(false);
        chartConfig.setTitle("");
        configureLegend();
        configureTooltip();
        configurePlotOptions();
        configureAxes();
    }

    /**
     * Loads samples and delegates calls to appropriate private methods
     *
     * @param samples the sampled metric values map
     * @param nodes   the cluster nodes map
     * @return long the lastValue of the series
     */
    public long refresh(final ConcurrentSkipListMap<Long, Long> samples, final Map<String, NodeStatistics> nodes) {

        this.samples = samples;
        this.nodes = nodes;
        if (firstDraw) {
            loadSeries();
        } else {
            updateIncremental();
        }
        return lastValue;
    }

    private void loadSeries() {

        // Reset so that per-node values are summed from zero.
        lastValue = 0;
        if (metric.equals("Cluster Nodes")) {
            loadClusterSeries(metric);
        } else {
            loadNodeSeries(metric);
        }
        drawChart(chartConfig);
        firstDraw = false;
    }

    private void updateIncremental() {

        // Default left edge of the x range in milliseconds; trimAndAppend may lower it to the
        // oldest sample.
        this.startTime = LocalDateTime.now(DateTimeZone.forID("CET")).toDateTime().getMillis();
        boolean redraw = false;
        lastValue = 0;
        if (this.metric.equals("Cluster Nodes")) {
            // The cluster chart holds exactly one series, created by loadClusterSeries.
            final DataSeries series = (DataSeries) chartConfig.getSeries().get(0);
            redraw = trimAndAppend(this.samples, series);
            // Uses the y value of the last plotted point rather than the last sample, so samples
            // held back by appendNewSamples are not counted yet.
            lastValue =
                    series.size() == 0 ?
                            0 :
                            series.getData().get(series.size() - 1).getY().longValue();
        } else {
            int newSeriesCounter = 0;
            final int seriesLength = chartConfig.getSeries().size();
            final List<Series> currentSeries = chartConfig.getSeries();
            // A copy is edited so the loop can still search the current series while stale ones
            // are removed and new ones added.
            final ArrayList<Series> updatedSeries = Lists.newArrayList(currentSeries);
            removeStaleSeries(currentSeries, updatedSeries);
            for (final NodeStatistics statistic : this.nodes.values()) {
                final String nodeId = statistic.getNodeId();
                final ConcurrentSkipListMap<Long, Long> samplesMap = dataSource.getNodeSamples(statistic, this.metric);
                DataSeries series = new DataSeries();
                boolean isNew = true;
                // series names are "Node " followed by the node id
                for (final Series s : currentSeries) {
                    // substring(5) strips the five-character "Node " prefix, so "Node n1" gives
                    // "n1".
                    if (s.getName().substring(5).equals(nodeId)) {
                        series = (DataSeries) s;
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    newSeriesCounter++;
                    series = createNodeSeries(newSeriesCounter, seriesLength, updatedSeries, nodeId, samplesMap);
                    redraw = true;
                } else {
                    // The OR keeps redraw true once any node has changed. trimAndAppend is
                    // evaluated first, so short-circuiting never skips it.
                    redraw = trimAndAppend(samplesMap, series) || redraw;
                }
                // Adds each node's newest plotted value, so the result is the stacked total at the
                // latest point.
                lastValue +=
                        series.size() == 0 ?
                                0 :
                                series.getData().get(series.size() - 1).getY().longValue();
            }
            // Replacing the series list applies all removals and additions in one step.
            chartConfig.setSeries(updatedSeries);
        }
        if (this.metric.equals("Connections")) {
            dataSource.updateConnectionCount(lastValue);
        }
        if (redraw) {
            refreshView();
        }
    }

    private void refreshView() {

        // Precondition: the parent is a VerticalLayout whose third child is a Button, otherwise
        // this cast fails. When that button is hidden, the x axis is pinned from startTime to the
        // newest point of the first series; when it is visible, the current axis range is kept.
        final Button button = (Button) ((VerticalLayout) getParent()).getComponent(2);
        if (!button.isVisible()) {
            final DataSeries series = (DataSeries) chartConfig.getSeries().get(0);
            if (series.getData().size() > 0) {
                final Number x = series.getData().get(series.getData().size() - 1).getX();
                chartConfig.getxAxis().setExtremes(Util.toHighchartsTS(new Date(this.startTime)), x);
            }
        }
        drawChart();
    }

    private void removeStaleSeries(final List<Series> currentSeries, final List<Series> updatedSeries) {

        for (final Series series : currentSeries) {
            // Series whose id is no longer a key of the nodes map are dropped, which assumes nodes
            // is keyed by node id.
            final String name = series.getName().substring(5);
            if (!this.nodes.containsKey(name)) {
                updatedSeries.remove(series);
            }
        }
    }

    @NotNull
    private DataSeries createNodeSeries(
            final int newSeriesCounter,
            final int seriesLength,
            final List<Series> updatedSeries,
            final String id,
            final Map<Long, Long> samplesMap) {

        final DataSeries series = new DataSeries("Node " + id);
        for (final Long timestamp : samplesMap.keySet()) {

            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(timestamp)), samplesMap.get(timestamp)));
        }
        final PlotOptionsArea plotOptionsArea = new PlotOptionsArea();
        // The colour index continues after the existing series and wraps at 7. With 3 existing
        // series the first new one gets index 3 and the second 4; with 9 existing series the first
        // new one gets 2.
        plotOptionsArea.setColor(colors.get((seriesLength + newSeriesCounter - 1) % 7));
        plotOptionsArea.setFillColor(backgroundColors.get((seriesLength + newSeriesCounter - 1) % 7));
        plotOptionsArea.setLineWidth(1.5);
        series.setPlotOptions(plotOptionsArea);
        updatedSeries.add(series);
        return series;
    }

    private boolean trimAndAppend(final ConcurrentSkipListMap<Long, Long> samplesMap, final DataSeries series) {

        boolean redraw = false;
        final List<DataSeriesItem> items = series.getData();
        // With no samples the oldest timestamp is 0, so nothing is trimmed and startTime is left
        // unchanged.
        final long oldestTimestamp = samplesMap.size() > 0 ? samplesMap.firstKey() : 0;
        this.startTime = samplesMap.size() > 0 && oldestTimestamp < this.startTime ? oldestTimestamp : this.startTime;
        // Points are stored in chart time, so each x is converted back to server time before it is
        // compared with sample keys.
        final long currentNewestTimestamp = series.size() == 0 ?
                oldestTimestamp :
                Util.toServerDate(items.get(series.size() - 1).getX().longValue()).getTime();
        final List<DataSeriesItem> markedForRemoval = new ArrayList<DataSeriesItem>();
        // Marks points older than the oldest retained sample, stopping early at a point whose time
        // equals it.
        for (final DataSeriesItem item : items) {
            if (Util.toServerDate(item.getX().longValue()).getTime() < oldestTimestamp) {
                markedForRemoval.add(item);
            } else {
                if (Util.toServerDate(item.getX().longValue()).getTime() == oldestTimestamp) {
                    break;
                }
            }
        }
        for (final DataSeriesItem dataSeriesItem : markedForRemoval) { //trim removed samples
            redraw = true;
            series.remove(dataSeriesItem);
        }
        // New samples are appended when something was trimmed or the series is within maxPoints.
        // For example, with maxPoints 60, a series of 61 points that lost nothing gets no new
        // points and returns false.
        if (redraw || series.size() <= this.maxPoints) { // append new samples
            appendNewSamples(samplesMap, series, currentNewestTimestamp);
            redraw = true;
        }

        return redraw;
    }

    private void appendNewSamples(final Map<Long, Long> samplesMap, final DataSeries series, final long currentNewestTimestamp) {

        final long lastTimestampInserted = this.dataSource.getLastTimestamp(this.metric);
        for (final Long timestamp : samplesMap.keySet()) {
            // Only samples after the newest plotted point and no later than the data source's last
            // inserted timestamp for this metric are added. This avoids duplicates and leaves
            // later samples for a following refresh.
            if (timestamp > currentNewestTimestamp && timestamp <= lastTimestampInserted) {
                final long sample = samplesMap.get(timestamp);
                series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(timestamp)), sample));
            }
        }
    }

    private void loadClusterSeries(final String name) {

        final DataSeries series = new DataSeries(name);
        for (final Long timestamp : samples.keySet()) {
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(timestamp)), this.samples.get(timestamp)));
        }
        final PlotOptionsArea plotOptionsArea = new PlotOptionsArea();
        plotOptionsArea.setColor(lineColor);
        plotOptionsArea.setFillColor(fillColor);
        plotOptionsArea.setLineWidth(1.5);
        series.setPlotOptions(plotOptionsArea);
        chartConfig.addSeries(series);
        // lastEntry is null for an empty map, which gives 0.
        lastValue = this.samples.lastEntry() == null ? 0 : this.samples.lastEntry().getValue();
    }

    private void loadNodeSeries(final String name) {

        int i = 0;
        final long lastTimestampInserted = this.dataSource.getLastTimestamp(name);
        for (final NodeStatistics node : this.nodes.values()) {
            final String nodeId = node.getNodeId();
            final DataSeries series = new DataSeries("Node " + nodeId);
            final ConcurrentSkipListMap<Long, Long> nodeSamples = dataSource.getNodeSamples(node, name);
            for (final Long timestamp : nodeSamples.keySet()) {
                // Samples past the last inserted timestamp are left out here and are picked up by
                // later incremental updates.
                if (timestamp <= lastTimestampInserted) {
                    series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(timestamp)),
                            nodeSamples.get(timestamp)));
                }
            }
            final PlotOptionsArea plotOptionsArea = new PlotOptionsArea();
            // Colours cycle through seven entries by node position, so the eighth node reuses the
            // first colour.
            plotOptionsArea.setColor(colors.get(i % 7));
            plotOptionsArea.setFillColor(backgroundColors.get(i % 7));
            plotOptionsArea.setLineWidth(1.5);
            series.setPlotOptions(plotOptionsArea);
            chartConfig.addSeries(series);
            i++;
            // Nodes without samples add nothing to the total.
            if (nodeSamples.lastEntry() != null) {
                lastValue += nodeSamples.lastEntry().getValue();
            }
        }
    }

    private void configureLegend() {

        final Style legendItemStyle = new Style();
        legendItemStyle.setFontSize("10px");

        final Legend legend = chartConfig.getLegend();
        legend.setAlign(HorizontalAlign.RIGHT);
        legend.setLineHeight(16);
        legend.setItemDistance(6);
        legend.setItemMarginBottom(2);
        legend.setSymbolPadding(10);
        legend.setSymbolHeight(10);
        legend.setSymbolWidth(10);
        legend.setVerticalAlign(VerticalAlign.TOP);
        legend.setLayout(LayoutDirection.VERTICAL);
        legend.setItemStyle(legendItemStyle);
        legend.setY(-12);
        legend.setX(8);
        legend.getNavigation().setEnabled(false);
    }

    private void configureTooltip() {

        final Tooltip tooltip = new Tooltip();
        tooltip.setXDateFormat("%d.%m. %Y %H:%M:%S");
        tooltip.setShadow(true);
        tooltip.setShared(true);
        chartConfig.setTooltip(tooltip);
    }

    private void configurePlotOptions() {

        final PlotOptionsArea area = new PlotOptionsArea();
        // Normal stacking draws each node's area on top of the previous one, so the top edge shows
        // the total across nodes.
        area.setStacking(Stacking.NORMAL);
        area.setAnimation(false);
        area.getMarker().setEnabled(false);
        area.setPointStart(new LocalDateTime().toDate());
        chartConfig.addPlotOptions(area);
    }

    private void configureAxes() {

        final XAxis xAxis = new XAxis();
        xAxis.setType(AxisType.DATETIME);
        chartConfig.addxAxis(xAxis);
        final YAxis leftY = new YAxis();
        leftY.setTitle("");
        // The label formatter is JavaScript run in the browser: 950 stays 950, 2500 shows as 2.5k
        // and 3000000 as 3m.
        leftY.getLabels().setFormatter("this.value < 1000 ? this.value : this.value < 1000000 ? this.value / 1000 + 'k' " +
                ": this.value / 1000000 + 'm'");
        leftY.setAllowDecimals(false);
        // With a minimum of 0 and a minimum range of 10, the axis spans at least 0 to 10 even when
        // every value is 0.
        leftY.setMinRange(10);
        leftY.setMin(0);
        final Style legendLabelStyle = new Style();
        legendLabelStyle.setFontSize("10px");
        xAxis.getLabels().setStyle(legendLabelStyle);
        leftY.getLabels().setStyle(legendLabelStyle);
        chartConfig.addyAxis(leftY);
    }
}
