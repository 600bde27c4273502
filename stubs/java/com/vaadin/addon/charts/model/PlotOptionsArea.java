// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Color;

import java.util.Date;

public class PlotOptionsArea extends Options {

    private Marker marker = new Marker();

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Keeps the Date itself, whereas Vaadin Charts stores it as an epoch millisecond timestamp.
     */
    public void setPointStart(Date pointStart) {
        set("pointStart", pointStart);
    }

    public void setLineWidth(Number lineWidth) {
        set("lineWidth", lineWidth);
    }

    public void setEnableMouseTracking(Boolean enableMouseTracking) {
        set("enableMouseTracking", enableMouseTracking);
    }

    public void setAnimation(Boolean animation) {
        set("animation", animation);
    }

    public void setColor(Color color) {
        set("color", color);
    }

    public void setLineColor(Color lineColor) {
        set("lineColor", lineColor);
    }

    public void setFillColor(Color fillColor) {
        set("fillColor", fillColor);
    }

    public void setStacking(Stacking stacking) {
        set("stacking", stacking);
    }
}
