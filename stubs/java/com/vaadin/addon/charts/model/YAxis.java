// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public class YAxis extends Axis {

    public void setTitle(String title) {
        set("title", title);
    }

    public void setMin(Number min) {
        set("min", min);
    }

    public void setMinRange(Number minRange) {
        set("minRange", minRange);
    }

    public void setGridLineWidth(Number gridLineWidth) {
        set("gridLineWidth", gridLineWidth);
    }

    public void setAllowDecimals(Boolean allowDecimals) {
        set("allowDecimals", allowDecimals);
    }
}
