/*
 * Pairs a node id with the cluster state a node reports for it, as one element of a state sync
 * request.
 */
package staterequests;

import cluster.ClusterState;

/**
 * The cluster state of a node.
 */
public class StateEntry {

    private final String nodeId;
    private final ClusterState state;

    public StateEntry(final String nodeId, final ClusterState state) {
        this.nodeId = nodeId;
        this.state = state;
    }

    public String getNodeId() {
        return nodeId;
    }

    public ClusterState getState() {
        return state;
    }
}
