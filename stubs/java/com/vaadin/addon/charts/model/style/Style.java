// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model.style;

import com.vaadin.addon.charts.model.Options;

public class Style extends Options {

    public void setFontSize(String fontSize) {
        set("fontSize", fontSize);
    }
}
