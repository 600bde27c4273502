// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public class Hover extends Options {

    public Hover(Boolean enabled) {
        set("enabled", enabled);
    }
}
