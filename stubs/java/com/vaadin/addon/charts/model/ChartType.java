// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public enum ChartType {
    LINE, AREA, PIE;

    public static ChartType getDefault() {
        return LINE;
    }
}
