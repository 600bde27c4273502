// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.List;

public class DataSeries implements Series {

    private final String name;
    private final List<DataSeriesItem> data = new ArrayList<>();
    private PlotOptionsArea plotOptions;
    private boolean visible = true;

    public DataSeries() {
        this(null);
    }

    public DataSeries(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<DataSeriesItem> getData() {
        return data;
    }

    public void setData(List<DataSeriesItem> data) {
        this.data.clear();
        this.data.addAll(data);
    }

    /**
     * Only appends to the list. The add-on's DataSeries also pushes a new point straight to a
     * chart that is already drawn, which this stub never does.
     */
    public void add(DataSeriesItem item) {
        data.add(item);
    }

    public void remove(DataSeriesItem item) {
        data.remove(item);
    }

    public int size() {
        return data.size();
    }

    public PlotOptionsArea getPlotOptions() {
        return plotOptions;
    }

    public void setPlotOptions(PlotOptionsArea plotOptions) {
        this.plotOptions = plotOptions;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
