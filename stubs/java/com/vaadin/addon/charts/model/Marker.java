// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

public class Marker extends Options {

    public void setEnabled(Boolean enabled) {
        set("enabled", enabled);
    }

    public void setStates(States states) {
        set("states", states);
    }
}
