// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configuration extends Options {

    private final ChartModel chart = new ChartModel();
    private final Legend legend = new Legend();
    private Tooltip tooltip = new Tooltip();
    private List<Series> series = new ArrayList<>();
    private final List<XAxis> xAxes = new ArrayList<>();
    private final List<YAxis> yAxes = new ArrayList<>();
    private final List<PlotOptionsArea> plotOptions = new ArrayList<>();

    public ChartModel getChart() {
        return chart;
    }

    public void setTitle(String title) {
        set("title", title);
    }

    public void disableCredits() {
        set("credits", false);
    }

    public Legend getLegend() {
        return legend;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public List<Series> getSeries() {
        return series;
    }

    /**
     * Only appends to the list, whereas Vaadin Charts also links the series to this configuration
     * and notifies listeners of it.
     */
    public void addSeries(Series added) {
        series.add(added);
    }

    public void setSeries(List<Series> series) {
        this.series = new ArrayList<>(series);
    }

    /** The first x axis; one is added if there is none yet. */
    public XAxis getxAxis() {
        if (xAxes.isEmpty()) {
            xAxes.add(new XAxis());
        }
        return xAxes.get(0);
    }

    public void addxAxis(XAxis axis) {
        xAxes.add(axis);
    }

    public void addyAxis(YAxis axis) {
        yAxes.add(axis);
    }

    public List<PlotOptionsArea> getPlotOptions() {
        return plotOptions;
    }

    /**
     * Accepts only area options, whereas Vaadin Charts takes any plot options type.
     */
    public void setPlotOptions(PlotOptionsArea... options) {
        plotOptions.clear();
        plotOptions.addAll(Arrays.asList(options));
    }

    public void addPlotOptions(PlotOptionsArea options) {
        plotOptions.add(options);
    }
}
