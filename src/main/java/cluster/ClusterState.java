/*
 * Lists the cluster states, each tied to a fixed integer that getValue returns and fromValue maps
 * back to the state.
 */
package cluster;

/**
 * A enum of all possible hivemq cluster states.
 */
public enum ClusterState {

    UNKNOWN(0),
    NOT_JOINED(1),
    JOINING(2),
    RUNNING(3),
    MERGE_MINORITY(4),
    MERGING(5),
    SHUTTING_DOWN(6),
    SHUTDOWN_FINISHED(7),
    DEAD(8);

    private final int value;

    ClusterState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the states in declaration order; an integer with no matching state, such as 9, throws
     * IllegalArgumentException.
     */
    public static ClusterState fromValue(int value) {
        for (ClusterState clusterState : ClusterState.values()) {
            if (clusterState.getValue() == value){
                return clusterState;
            }
        }
        throw new IllegalArgumentException("No state found for the given value : " + value + ".");
    }
}
