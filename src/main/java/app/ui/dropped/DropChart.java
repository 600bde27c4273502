package app.ui.dropped;

import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;

import webui.charts.BaseChart;

/**
 * The frame both charts of the dropped-messages tab share: the chart style, 300 pixels high, no
 * title, no credits and no animation.
 */
abstract class DropChart extends BaseChart {

    DropChart(final ChartType type) {
        super(type);
        setHeight(300.0f, Unit.PIXELS);

        final Configuration configuration = getConfiguration();
        configuration.setTitle("");
        configuration.disableCredits();
        configuration.getChart().setAnimation(false);
    }
}
