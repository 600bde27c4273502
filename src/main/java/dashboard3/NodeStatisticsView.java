/*
 * Shows one tab per cluster node, each holding a SystemStatTab bound to that node's StatsSource,
 * under a titled header with help text. nodeViews maps each node id to its tab content. That lets
 * updateNodes first drop the tabs of nodes missing from the new map, then reuse existing tabs or
 * append new ones. The tab of currentNodeId is labelled with a trailing '*'.
 */
package dashboard3;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import widgets.HelpButton;

import dashboard.model.StatsSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeStatisticsView extends VerticalLayout {

    /**
     * Replaced by updateNodes and read by both refreshTabs and removeStaleTabs.
     */
    private Map<String, StatsSource> nodeData;

    /**
     * Maps node id to tab content. It holds exactly the nodes that have a tab in tabSheet, since
     * tabs are added and removed together with their entries here.
     */
    private final Map<String, SystemStatTab> nodeViews;

    private final TabSheet tabSheet;

    private final String currentNodeId;

    public NodeStatisticsView(final Map<String, StatsSource> nodeData, final String currentNodeId) {
        this.nodeData = nodeData;
        this.currentNodeId = currentNodeId;
        nodeViews = new HashMap<>();
        tabSheet = new TabSheet();

        setStyleName("hmq-dashboard-node-statistics");
        setMargin(true);

        buildLayout();
    }

    /**
     * Stale tabs are removed before refreshing, so departed nodes vanish before any new nodes are
     * appended at the end.
     */
    public void updateNodes(final Map<String, StatsSource> nodeData) {
        this.nodeData = nodeData;

        removeStaleTabs();
        refreshTabs();
    }

    private void buildLayout() {
        final HorizontalLayout title = new HorizontalLayout();
        final Label subTitle = new Label("Cluster Node Stats");
        subTitle.setStyleName("hmq-sub-title");
        title.addComponent(subTitle);

        final HelpButton helpText = buildHelpText();

        title.addComponent(helpText);

        addComponent(title);

        tabSheet.setStyleName("framed");
        tabSheet.setSizeFull();

        // tabsheet containing a tab for every node with stats text
        refreshTabs();

        addComponent(tabSheet);
    }

    private HelpButton buildHelpText() {
        final HelpButton helpText = new HelpButton("Cluster Node Stats");
        final String info = "Here you can see statistics of every connected cluster node. " +
                "The node marked with a <font>*</font> is the node of the current dashboard view. " +
                "To have a look at another node's statistics just click on the node name above. " +
                "All statistics are just for the selected node.<br/><br/>";
        final String jvmDesc = "<font>JVM Memory</font><br/> The amount of the JVM memory heap space used/total";
        final String diskDesc = "<font>Disc Space</font><br/> The amount of disk space used/total where the hivemq data folder is located";
        final String uptimeDesc = "<font>Running Since</font><br/> The startup time of this node";
        final String inDesc = "<font>MQTT messages incoming total</font><br/> The amount of MQTT messages incoming total";
        final String outDesc = "<font>MQTT messages outgoing total</font><br/> The amount of MQTT messages outgoing total";
        final String versionDesc = "<font>HiveMQ Version</font><br/> The HiveMQ version of this node";
        final String hostDesc = "<font>Hostname</font><br/> The network hostname of this node";
        final String inTotalDesc = "<font>Network incoming total</font><br/> The amount of bytes of MQTT messages incoming total";
        final String outTotalDesc = "<font>Network outgoing total</font><br/> The amount of bytes of MQTT messages outgoing total";
        final String inRateDesc = "<font>Network incoming</font><br/> The amount of bytes of MQTT messages incoming per second";
        final String outRateDesc = "<font>Network outgoing</font><br/> The amount of bytes of MQTT messages outgoing per second";


        helpText.addTextLines(info,
                jvmDesc,
                diskDesc,
                uptimeDesc,
                inDesc,
                outDesc,
                versionDesc,
                hostDesc,
                inTotalDesc,
                outTotalDesc,
                inRateDesc,
                outRateDesc);
        return helpText;
    }

    /**
     * Existing tabs keep their position and receive the new source. Unseen ids get a new tab
     * appended in map iteration order. So with a sorted map, 'a' and 'c' followed later by 'b'
     * show as a, c, b.
     */
    private void refreshTabs() {
        for (final String nodeId : nodeData.keySet()) {
            if (nodeViews.containsKey(nodeId)) {
                // update
                nodeViews.get(nodeId).setSource(nodeData.get(nodeId));
            } else {
                // add
                final SystemStatTab view = new SystemStatTab(nodeData.get(nodeId));
                nodeViews.put(nodeId, view);
                final String name;
                // Only an exact match gets the marker, so 'node1' becomes 'node1*'.
                if (nodeId.equals(currentNodeId)) {
                    name = nodeId + "*";
                } else {
                    name = nodeId;
                }
                tabSheet.addTab(view, name);
            }
        }
    }

    private void removeStaleTabs() {
        // Ids are collected first and removed in a second loop, because removing from nodeViews
        // while iterating its key set would throw ConcurrentModificationException.
        final List<String> staleNodes = new ArrayList<>();

        for (final String nodeId : nodeViews.keySet()) {
            if (!nodeData.containsKey(nodeId)) {
                staleNodes.add(nodeId);
            }
        }

        for (final String nodeId : staleNodes) {
            tabSheet.removeComponent(nodeViews.get(nodeId));
            nodeViews.remove(nodeId);
        }


    }
}
