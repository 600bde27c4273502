/*
 * Pairs the client map and the group map of one node into a single answer to a dropped-maps
 * request. The fields are final and are stored as given, with no null check.
 */
package dropped;

import com.google.common.collect.ImmutableMap;

/**
 * The per-client and per-group drop maps of one node, as one answer to another node.
 */
public class DroppedMetricMaps {

    private final ImmutableMap<String, ClientDroppedMetrics> clientMetrics;
    private final ImmutableMap<String, GroupDroppedMetrics> groupMetrics;

    public DroppedMetricMaps(final ImmutableMap<String, ClientDroppedMetrics> clientMetrics,
                             final ImmutableMap<String, GroupDroppedMetrics> groupMetrics) {
        this.clientMetrics = clientMetrics;
        this.groupMetrics = groupMetrics;
    }

    public ImmutableMap<String, ClientDroppedMetrics> getClientMetrics() {
        return clientMetrics;
    }

    public ImmutableMap<String, GroupDroppedMetrics> getGroupMetrics() {
        return groupMetrics;
    }
}
