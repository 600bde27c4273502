package expiry;

import clock.VectorClock;

import com.hivemq.spi.annotations.NotNull;

/**
 * The version of a client session: the changes made to it on each node, which the nodes compare
 * when they replicate it.
 */
public class ExpiryPolicy extends VectorClock {

    /**
     * Records a change of the session made on the node.
     */
    public void addNodeId(@NotNull final String nodeId) {
        increment(nodeId);
    }
}
