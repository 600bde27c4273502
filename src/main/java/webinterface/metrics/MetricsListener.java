package webinterface.metrics;

import com.vaadin.ui.UI;

import snapshot.ClientSnapshot;

import java.util.Map;

/**
 * Receives the dropped-message snapshots, by node id, for one UI.
 */
public interface MetricsListener {

    UI getUi();

    void onMetricsUpdate(Map<String, ClientSnapshot> snapshotsByNode);
}
