/*
 * Keeps this node's view of each cluster node's state in a concurrent map and counts state changes
 * per node in one vector clock. Each setNodeState call both stores the state and increments that
 * node's clock entry. The clock therefore counts how many changes of each node this node has
 * recorded. A node that was never set reads as UNKNOWN.
 */
package cluster;

import clock.VectorClock;

import com.google.common.collect.ImmutableList;
import com.hivemq.spi.annotations.NotNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import staterequests.StateEntry;

/**
 * The cluster state of each node as this node knows it, with a vector clock of the state changes
 * it has seen of each node.
 */
@Singleton
public class ClusterNodeTracker {

    private final Map<String, ClusterState> states = new ConcurrentHashMap<>();
    private final VectorClock clock = new VectorClock();

    /**
     * @return a set the caller may change
     */
    @NotNull
    public Set<String> getNodesInStates(@NotNull final ClusterState... wanted) {
        // With no states given, the list is empty and the result is an empty set.
        final List<ClusterState> wantedStates = Arrays.asList(wanted);
        final Set<String> nodes = new HashSet<>();
        for (final Map.Entry<String, ClusterState> entry : states.entrySet()) {
            if (wantedStates.contains(entry.getValue())) {
                nodes.add(entry.getKey());
            }
        }
        return nodes;
    }

    public void setNodeState(@NotNull final String nodeId, @NotNull final ClusterState state) {
        states.put(nodeId, state);
        clock.increment(nodeId);
    }

    @NotNull
    public ClusterState getNodeState(@NotNull final String nodeId) {
        return states.getOrDefault(nodeId, ClusterState.UNKNOWN);
    }

    @NotNull
    public ImmutableList<StateEntry> getStates() {
        final ImmutableList.Builder<StateEntry> entries = ImmutableList.builder();
        for (final Map.Entry<String, ClusterState> entry : states.entrySet()) {
            entries.add(new StateEntry(entry.getKey(), entry.getValue()));
        }
        return entries.build();
    }

    @NotNull
    public VectorClock getClock() {
        // The live clock is returned, not a copy, so a node removed through it disappears from
        // this tracker's clock.
        return clock;
    }
}
