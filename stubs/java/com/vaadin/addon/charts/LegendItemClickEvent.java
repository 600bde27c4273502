// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;
import com.vaadin.ui.Component;

public class LegendItemClickEvent extends Component.Event {

    private final Series series;

    public LegendItemClickEvent(Chart source, Series series) {
        super(source);
        this.series = series;
    }

    public Series getSeries() {
        return series;
    }
}
