// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public class XAxis extends Axis {

    public void setType(AxisType type) {
        set("type", type);
    }

    public void setExtremes(Number min, Number max) {
        setExtremes(min, max, true);
    }

    public void setExtremes(Number min, Number max, boolean redraw) {
        set("min", min);
        set("max", max);
    }
}
