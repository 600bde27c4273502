// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public class Tooltip extends Options {

    public void setEnabled(Boolean enabled) {
        set("enabled", enabled);
    }

    public void setXDateFormat(String format) {
        set("xDateFormat", format);
    }

    public void setShadow(Boolean shadow) {
        set("shadow", shadow);
    }

    public void setShared(Boolean shared) {
        set("shared", shared);
    }
}
