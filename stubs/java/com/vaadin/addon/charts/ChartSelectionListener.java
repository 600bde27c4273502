// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts;

import java.io.Serializable;

public interface ChartSelectionListener extends Serializable {
    void onSelection(ChartSelectionEvent event);
}
