/*
 * Draws an area chart with a datetime x axis and one stacked series per DropReason. The series are
 * created once in the constructor and refilled by updateData. For each reason, updateData merges
 * the time series of every snapshot in the map and adds up values that share a timestamp.
 * ReasonChart also calls drops and label, so both charts map reasons to snapshot series and to
 * display names in the same way.
 */
package app.ui.dropped;

import com.vaadin.addon.charts.LegendItemClickEvent;
import com.vaadin.addon.charts.LegendItemClickListener;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.LayoutDirection;
import com.vaadin.addon.charts.model.PlotOptionsArea;
import com.vaadin.addon.charts.model.Stacking;

import org.apache.commons.lang3.StringUtils;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Area chart of the dropped messages, one series per reason, stacked. Each series sums the counts
 * of all nodes per timestamp.
 */
public class StackedDropChart extends DropChart {

    /**
     * There is one series per reason for the chart's whole lifetime. updateData replaces a series'
     * points but not the series object, so a series hidden through the legend stays hidden.
     */
    private final Map<DropReason, DataSeries> series = new EnumMap<>(DropReason.class);

    public StackedDropChart() {
        super(ChartType.AREA);
        final Configuration configuration = getConfiguration();
        configuration.getxAxis().setType(AxisType.DATETIME);
        configuration.getLegend().setLayout(LayoutDirection.VERTICAL);
        configuration.getLegend().setAlign(HorizontalAlign.RIGHT);
        final PlotOptionsArea plotOptions = new PlotOptionsArea();
        plotOptions.setStacking(Stacking.NORMAL);
        configuration.setPlotOptions(plotOptions);

        // Series are added in DropReason declaration order, which also sets their stacking and
        // legend order.
        for (final DropReason reason : DropReason.values()) {
            final DataSeries reasonSeries = new DataSeries(label(reason));
            series.put(reason, reasonSeries);
            configuration.addSeries(reasonSeries);
        }
        addLegendItemClickListener(new LegendItemClickListener() {
            @Override
            public void onClick(final LegendItemClickEvent event) {
                // A legend click toggles the reason; the choice stays over later updates.
                final DataSeries clicked = (DataSeries) event.getSeries();
                clicked.setVisible(!clicked.isVisible());
            }
        });
    }

    public void updateData(final Map<String, ClientSnapshot> data) {
        for (final DropReason reason : DropReason.values()) {
            // A TreeMap sorts timestamps in ascending order, so each series gets its points in
            // time order.
            final Map<Long, Long> sums = new TreeMap<>();
            for (final ClientSnapshot snapshot : data.values()) {
                for (final Map.Entry<Long, Long> sample : drops(snapshot, reason).entrySet()) {
                    final Long sum = sums.get(sample.getKey());
                    // For example, if one snapshot has 5 at time t and another has 3 at t, the
                    // series gets a single point of 8 at t. A timestamp that only one snapshot has
                    // keeps that snapshot's value.
                    sums.put(sample.getKey(), sum == null ? sample.getValue() : sum + sample.getValue());
                }
            }
            final List<DataSeriesItem> items = new ArrayList<>();
            for (final Map.Entry<Long, Long> sum : sums.entrySet()) {
                items.add(new DataSeriesItem(sum.getKey(), sum.getValue()));
            }
            // setData replaces the whole point list; a reason with no samples in any snapshot ends
            // up with an empty series.
            series.get(reason).setData(items);
        }
        drawChart();
    }

    /**
     * The reason's time series of the snapshot.
     */
    static NavigableMap<Long, Long> drops(final ClientSnapshot snapshot, final DropReason reason) {
        switch (reason) {
            case INTERNAL_ERROR:
                return snapshot.getInternalErrorDrops();
            case BEFORE_PUBLISH_SEND:
                return snapshot.getBeforePublishDrops();
            case CLIENT_NOT_CONNECTED:
                return snapshot.getClientNotConnectedDrops();
            case OFFLINE_MESSAGE_QUEUE_FULL:
                return snapshot.getOfflineQueueFullDrops();
            case INFLIGHT_QUEUE_FULL:
                return snapshot.getInflightQueueFullDrops();
            case QOS_0_QUEUE_NOT_EMPTY:
                return snapshot.getQos0QueueDrops();
            // Every reason not listed above is read from the QoS 0 channel series.
            default:
                return snapshot.getQos0ChannelDrops();
        }
    }

    /**
     * "Client not connected" for CLIENT_NOT_CONNECTED.
     */
    static String label(final DropReason reason) {
        // Lower-cases the enum name, turns underscores into spaces and capitalizes only the first
        // letter, so QOS_0_QUEUE_NOT_EMPTY becomes "Qos 0 queue not empty".
        return StringUtils.capitalize(reason.name().toLowerCase().replace('_', ' '));
    }
}
