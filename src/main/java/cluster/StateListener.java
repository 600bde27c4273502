/*
 * Receives a node's id together with its new cluster state.
 */
package cluster;

import com.hivemq.spi.annotations.NotNull;

public interface StateListener {

    void onStateChanged( @NotNull ClusterState state, @NotNull String nodeId );

}
