package dashboard2;

import com.vaadin.ui.UI;

import dashboard.model.AttentionEntry;
import dashboard.model.NodeStatistics;

import app.license.License;

import java.util.List;
import java.util.Map;

/**
 * Receives the dashboard data on every run of the metrics service.
 */
public interface DataListener {

    /**
     * @param nodeStatisticsMap the statistics of every node, by node id
     * @param license           the licence in force
     * @param attentionLog      the attention log, sorted
     */
    void onDataUpdate(Map<String, NodeStatistics> nodeStatisticsMap, License license, List<AttentionEntry> attentionLog);

    /**
     * The UI the listener updates; a listener whose UI is gone or closed is removed.
     */
    UI getUI();
}
