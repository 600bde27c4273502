// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

public class Labels extends Options {

    public void setEnabled(Boolean enabled) {
        set("enabled", enabled);
    }

    public void setFormatter(String formatter) {
        set("formatter", formatter);
    }

    public void setStyle(Style style) {
        set("style", style);
    }
}
