package dashboard;

import com.google.common.collect.Lists;
import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.ChartSelectionEvent;
import com.vaadin.addon.charts.ChartSelectionListener;

import webui.controls.ResetZoomButton;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A drag-selection on any chart zooms every chart in the map to the same range and shows all
 * reset-zoom buttons.
 */
public class ChartSelectionHandler implements ChartSelectionListener {

    private final Set<Chart> charts;
    private final List<ResetZoomButton> resetButtons;

    /**
     * @param buttonMap A map of Charts bound to their ResetZoom Buttons
     */
    public ChartSelectionHandler(final Map<Chart, ResetZoomButton> buttonMap) {
        charts = buttonMap.keySet();
        resetButtons = Lists.newArrayList(buttonMap.values());
    }

    @Override
    public void onSelection(final ChartSelectionEvent event) {
        // update selection start and end time
        Double selectionStart = event.getSelectionStart();
        Double selectionEnd = event.getSelectionEnd();

        // All charts are zoomed together, so the first one's extremes stand for all. An empty map
        // throws NoSuchElementException here.
        Chart firstChart = charts.iterator().next();
        final Number min = firstChart.getConfiguration().getxAxis().getMin();
        final Number max = firstChart.getConfiguration().getxAxis().getMax();
        if (min != null && max != null) {
            // Axis values are milliseconds. Once the visible range is 30 s or less, the selection
            // is ignored. A null min or max skips this check.
            if (max.longValue() - min.longValue() <= 30 * 1000L) {
                // no further zooming possible
                return;
            }
        }
        // if the selection is less than 30s, widen it to 30s
        if (selectionEnd - selectionStart < 30 * 1000) {
            // Example: a selection from 1000 to 6000 becomes 1000 to 31000.
            selectionEnd = selectionStart + 30 * 1000;
        }

        // adjust zoom for all charts
        for (Chart eachChart : charts) {
            eachChart.getConfiguration().getxAxis().setExtremes(selectionStart, selectionEnd, true);
        }

        // enable all reset zoom buttons
        for (ResetZoomButton resetZoomButton : resetButtons) {
            resetZoomButton.setVisible(true);
        }
    }
}
