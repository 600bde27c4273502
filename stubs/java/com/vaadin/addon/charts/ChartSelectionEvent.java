// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.ui.Component;

public class ChartSelectionEvent extends Component.Event {

    private final Double selectionStart;
    private final Double selectionEnd;

    public ChartSelectionEvent(Chart source, Double selectionStart, Double selectionEnd) {
        super(source);
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    public Double getSelectionStart() {
        return selectionStart;
    }

    public Double getSelectionEnd() {
        return selectionEnd;
    }
}
