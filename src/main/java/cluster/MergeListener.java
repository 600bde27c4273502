package cluster;

import com.hivemq.spi.annotations.NotNull;

/**
 * Told when a node starts and finishes merging after a partition.
 */
public interface MergeListener {

    void mergeStarted(@NotNull String nodeId);

    void mergeFinished(@NotNull String nodeId);
}
