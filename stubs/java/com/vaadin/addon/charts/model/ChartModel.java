// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public class ChartModel extends Options {

    public void setType(ChartType type) {
        set("type", type);
    }

    public void setZoomType(ZoomType zoomType) {
        set("zoomType", zoomType);
    }

    public void setAnimation(Boolean animation) {
        set("animation", animation);
    }
}
