// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

/** Pie options; extends the area options here only so that the stand-in's setters take it. */
public class PlotOptionsPie extends PlotOptionsArea {

    public void setShowInLegend(Boolean showInLegend) {
        set("showInLegend", showInLegend);
    }
}
