package webui.controls;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.util.List;
import java.util.Map;

/**
 * Resets zoom to normal. Needs a map of all charts whose zoom has to be set back to normal, given via setLinkedCharts !
 */
public class ResetZoomButton extends Button {

    private Map<Chart, ResetZoomButton> linkedCharts;

    public ResetZoomButton(final Chart chart) {
        super("Reset Zoom");

        setVisible(false);
        addStyleName("hmq-reset-zoom-button");
        setIcon(FontAwesome.TIMES);

        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(ClickEvent event) {

                if (linkedCharts == null) {
                    return;
                }

                // Null means "not yet set". The loop replaces it with the first series'
                // first x, then keeps the smallest first x. For example, first x values 1000 and
                // 800 give 800.
                Number resetFrom = null;

                Configuration chartConfig = chart.getConfiguration();
                List<Series> series = chartConfig.getSeries();

                // A chart with no series leaves all zooms unchanged.
                if (series.size() == 0) {
                    return;
                }

                for (Series dataSeries : series) {
                    if (resetFrom == null) {
                        resetFrom = ((DataSeries) dataSeries).getData().get(0).getX();
                    } else {
                        Number otherX = ((DataSeries) dataSeries).getData().get(0).getX();
                        resetFrom = otherX.longValue() < resetFrom.longValue() ? otherX : resetFrom;
                    }
                }

                // The upper bound is the last x of the first series only.
                List<DataSeriesItem> list = ((DataSeries) series.get(0)).getData();
                Number resetTo = list.get(list.size() - 1).getX();

                for (Chart linkedChart : linkedCharts.keySet()) {
                    // Each linked chart is redrawn on the full range, and its own reset button is
                    // hidden again.
                    linkedChart.getConfiguration().getxAxis().setExtremes(resetFrom, resetTo, true);

                    ResetZoomButton resetZoomButton = linkedCharts.get(linkedChart);
                    resetZoomButton.setVisible(false);
                }
            }
        });
    }

    /**
     * Until this is called, clicking does nothing.
     */
    public void setLinkedCharts(final Map<Chart, ResetZoomButton> charts) {
        linkedCharts = charts;
    }
}
