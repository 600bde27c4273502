// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class DataSeriesItem implements Serializable {

    private final String name;
    private final Number x;
    private final Number y;

    public DataSeriesItem(Number x, Number y) {
        this.name = null;
        this.x = x;
        this.y = y;
    }

    public DataSeriesItem(String name, Number y) {
        this.name = name;
        this.x = null;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public Number getX() {
        return x;
    }

    public Number getY() {
        return y;
    }
}
