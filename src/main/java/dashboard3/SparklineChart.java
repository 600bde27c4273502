package dashboard3;

import com.hivemq.spi.annotations.NotNull;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Hover;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.PlotOptionsArea;
import com.vaadin.addon.charts.model.States;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.style.Color;
import com.vaadin.addon.charts.util.Util;
import com.vaadin.server.Sizeable;

import webui.charts.BaseChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.joda.time.LocalDateTime;

/**
 * A 50 px area chart with no labels, legend or tooltip, used as a tab preview. The first addData
 * builds the series, and later calls trim and extend it.
 */
public class SparklineChart extends BaseChart {

    private final int plotCountMax;

    private final int plotInterval;

    private final Color lineColor;

    private final Color fillColor;

    private final String seriesName;

    private ConcurrentSkipListMap<Long, Long> data;

    private boolean initialRender = true;

    public SparklineChart(final ChartType type, final int colorIndex, final String seriesName, final int plotCountMax, final int plotInterval) {
        super(type);

        this.plotCountMax = plotCountMax;
        this.plotInterval = plotInterval;
        // The same index picks the line color and the fill color. Both must be assigned before
        // initialize below, because styleArea reads them.
        this.lineColor = this.colors.get(colorIndex);
        this.fillColor = this.backgroundColors.get(colorIndex);
        this.seriesName = seriesName;
        this.initialize();
    }

    /**
     * Sets the height, the plot options and the axes of the chart.
     * Called in the constructor of this class.
     */
    public void initialize() {
        this.setHeight(50, Sizeable.Unit.PIXELS);
        final Configuration configuration = this.prepareConfiguration();
        this.styleArea(configuration);
        this.addAxes(configuration);
    }

    /**
     * Sets the data. On the first call the chart is built from it, afterwards the existing series is updated.
     *
     * @return last value of the data (important for number display)
     */
    public long addData(final ConcurrentSkipListMap<Long, Long> data) {
        // The map is kept by reference. For cluster nodes it is the same cluster node count map held by
        // DashboardView.
        this.data = data;
        if (this.initialRender) {
            return this.buildChart();
        } else {
            return this.updateChart();
        }
    }

    /**
     * This is the update path for every addData after the first. It expects buildChart to have
     * added series 0. Its return value is 0 for empty data.
     */
    private long updateChart() {
        final DataSeries existingSeries = (DataSeries) this.getConfiguration().getSeries().get(0);
        this.trimSeries(existingSeries);
        this.drawChart();
        return (this.data.lastEntry() != null) ? this.data.lastEntry().getValue() : 0;
    }

    private void trimSeries(final DataSeries existingSeries) {
        final List<DataSeriesItem> existingData = existingSeries.getData();

        final long firstXData = (this.data.size() > 0) ? this.data.firstKey() : 0;
        // Existing x values are Highcharts timestamps, so they are converted back to server time
        // before being compared with data keys. With no existing points, appending starts from the
        // first data key.
        long lastXData = existingData.size() == 0 ? firstXData : Util.toServerDate(existingData.get(existingData.size() - 1).getX().longValue()).getTime();

        //remove old elements
        final List<DataSeriesItem> toBeRemoved = new ArrayList<>();
        // Old points are dropped only once the series holds at least plotCountMax points. Removal
        // stops at the first point whose x equals the first data key.
        if (existingData.size() > this.plotCountMax - 1) {
            for (final DataSeriesItem item : existingData) {
                final long xValue = Util.toServerDate(item.getX().longValue()).getTime();
                if (xValue < firstXData) {
                    toBeRemoved.add(item);
                } else if (xValue == firstXData) {
                    break;
                }
            }
        }

        boolean needsAppend = false;

        for (final DataSeriesItem item : toBeRemoved) {
            needsAppend = true;
            existingSeries.remove(item);
        }

        // New points are appended after any removal, and also while the series holds no more than
        // plotCountMax points.
        needsAppend = needsAppend ? needsAppend : existingSeries.size() <= this.plotCountMax;
        if (needsAppend) {
            this.appendPoints(existingSeries, lastXData);
        }
    }

    private void appendPoints(final DataSeries existingSeries, final long lastXData) {
        long difference;
        long key;
        Long value;
        for (final Map.Entry<Long, Long> entry : this.data.entrySet()) {
            value = entry.getValue();
            key = entry.getKey();
            difference = key - lastXData;
            // Only keys strictly after the last plotted point, and a whole number of intervals
            // after it, are added. For example, with last 60000 and interval 5000, the keys 62000,
            // 65000 and 70000 add only 65000 and 70000.
            if (difference > 0 && difference % this.plotInterval == 0) {
                existingSeries.add(new DataSeriesItem(Util.toHighchartsTS(new Date(key)), value));
            }
        }
    }

    /**
     * Builds the series from the data, adds it to the configuration and draws the chart.
     *
     * @return last value of the data (important for number display)
     */
    private long buildChart() {
        final Configuration conf = this.getConfiguration();
        final DataSeries series = new DataSeries(this.seriesName);

        // if there are less than 10 values plot the first and last value only
        final long now = (System.currentTimeMillis() / this.plotInterval) * this.plotInterval;
        final Long lastValue = (this.data.lastEntry() != null) ? this.data.lastEntry().getValue() : 0;
        if (this.data.size() == 0) {
            // With no data, two zero points one interval apart still give the area a visible
            // width.
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(now)), 0));
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(now + this.plotInterval)), 0));
        } else if (this.data.size() == 1) {
            // A single sample is drawn flat across the interval before it, so the next sample
            // is appended after it.
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(this.data.lastKey() - this.plotInterval)), lastValue));
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(this.data.lastKey())), lastValue));
        } else if (this.data.size() > 1 && this.data.size() < 10) {
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(this.data.firstKey())), this.data.firstEntry().getValue()));
            series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(this.data.lastKey())), lastValue));
        } else {
            for (final Long key : this.data.keySet()) {
                series.add(new DataSeriesItem(Util.toHighchartsTS(new Date(key)), this.data.get(key)));
            }
        }
        conf.addSeries(series);
        this.drawChart(conf);
        // From now on, addData takes the update path through updateChart.
        this.initialRender = false;
        return lastValue;
    }

    @NotNull
    private Configuration prepareConfiguration() {
        final Configuration configuration = this.getConfiguration();
        configuration.disableCredits();
        configuration.setTitle("");
        configuration.getLegend().setEnabled(false);
        configuration.getTooltip().setEnabled(false);
        return configuration;
    }

    private void addAxes(final Configuration configuration) {
        final YAxis y = new YAxis();
        y.setTitle("");
        y.getLabels().setEnabled(false);
        y.setGridLineWidth(0);
        configuration.addyAxis(y);

        final XAxis x = new XAxis();
        x.setType(AxisType.DATETIME);
        x.getLabels().setEnabled(false);
        configuration.addxAxis(x);

    }

    private void styleArea(final Configuration configuration) {
        final PlotOptionsArea area = new PlotOptionsArea();
        // The series start is set to the time the chart was styled.
        area.setPointStart(new LocalDateTime().toDate());

        final Marker marker = new Marker();
        marker.setEnabled(false);

        final States states = new States();
        states.setHover(new Hover(false));

        marker.setStates(states);
        area.setMarker(marker);
        area.setLineWidth(1);
        area.setEnableMouseTracking(false);
        area.setAnimation(false);
        area.setLineColor(this.lineColor);
        area.setFillColor(this.fillColor);
        configuration.setPlotOptions(area);
    }

}
