/*
 * Adds up, for each DropReason, the last value of that reason's series across every snapshot in
 * the map, and shows each sum as a pie slice labelled with its count and percentage. The overall
 * total is kept in a field, and isEmpty reads it.
 */
package app.ui.dropped;

import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.PlotOptionsPie;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Pie of the dropped messages by reason: each reason's total over all nodes (the last value of
 * its series) and its share of all drops.
 */
public class ReasonChart extends DropChart {

    private final DataSeries reasons = new DataSeries("Dropped messages");
    /**
     * Set again by each updateData call. It starts at 0, so isEmpty is true until the first
     * update.
     */
    private long total;

    public ReasonChart() {
        super(ChartType.PIE);
        final PlotOptionsPie plotOptions = new PlotOptionsPie();
        plotOptions.setShowInLegend(true);
        reasons.setPlotOptions(plotOptions);
        getConfiguration().addSeries(reasons);
    }

    public void updateData(final Map<String, ClientSnapshot> data) {
        // An EnumMap iterates in declaration order, so the slices keep a fixed order from one
        // update to the next.
        final Map<DropReason, Long> totals = new EnumMap<>(DropReason.class);
        total = 0;
        for (final DropReason reason : DropReason.values()) {
            long reasonTotal = 0;
            for (final ClientSnapshot snapshot : data.values()) {
                final NavigableMap<Long, Long> drops = StackedDropChart.drops(snapshot, reason);
                if (!drops.isEmpty()) {
                    reasonTotal += drops.lastEntry().getValue();
                }
            }
            totals.put(reason, reasonTotal);
            total += reasonTotal;
        }

        final List<DataSeriesItem> items = new ArrayList<>();
        for (final Map.Entry<DropReason, Long> reasonTotal : totals.entrySet()) {
            // For example, a reason total of 30 out of an overall 120 gives 25.0. When the overall
            // total is 0, the division is skipped and every slice shows 0.0 %.
            final double percent = total == 0 ? 0 : 100.0 * reasonTotal.getValue() / total;
            // Locale.ENGLISH forces a decimal point, giving for example "Client not connected: 30
            // (25.0 %)".
            final String name = String.format(Locale.ENGLISH, "%s: %d (%.1f %%)",
                    StackedDropChart.label(reasonTotal.getKey()), reasonTotal.getValue(), percent);
            items.add(new DataSeriesItem(name, reasonTotal.getValue()));
        }
        reasons.setData(items);
        drawChart();
    }

    /**
     * True when no message was dropped.
     */
    public boolean isEmpty() {
        return total == 0;
    }
}
