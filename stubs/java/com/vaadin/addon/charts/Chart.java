// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.ui.AbstractComponent;

import java.util.ArrayList;
import java.util.List;

public class Chart extends AbstractComponent {

    private Configuration configuration = new Configuration();
    private final List<ChartSelectionListener> selectionListeners = new ArrayList<>();
    private final List<LegendItemClickListener> legendItemClickListeners = new ArrayList<>();

    public Chart(ChartType type) {
        configuration.getChart().setType(type);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void drawChart() {
    }

    public void drawChart(Configuration configuration) {
        this.configuration = configuration;
    }

    public void addChartSelectionListener(ChartSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void addLegendItemClickListener(LegendItemClickListener listener) {
        legendItemClickListeners.add(listener);
    }

    /** What a drag-selection in the browser would report. */
    public void fireSelection(double start, double end) {
        ChartSelectionEvent event = new ChartSelectionEvent(this, start, end);
        for (ChartSelectionListener listener : new ArrayList<>(selectionListeners)) {
            listener.onSelection(event);
        }
    }

    /** What a click on a legend item in the browser would report. */
    public void fireLegendItemClick(Series series) {
        LegendItemClickEvent event = new LegendItemClickEvent(this, series);
        for (LegendItemClickListener listener : new ArrayList<>(legendItemClickListeners)) {
            listener.onClick(event);
        }
    }
}
