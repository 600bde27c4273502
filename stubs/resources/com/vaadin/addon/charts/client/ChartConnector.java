// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): the browser side of Chart, an empty placeholder.
package com.vaadin.addon.charts.client;

import com.google.gwt.user.client.ui.SimplePanel;
import com.vaadin.addon.charts.Chart;
import com.vaadin.client.ui.AbstractComponentConnector;
import com.vaadin.shared.ui.Connect;

@Connect(Chart.class)
public class ChartConnector extends AbstractComponentConnector {

    @Override
    public SimplePanel getWidget() {
        return (SimplePanel) super.getWidget();
    }
}
