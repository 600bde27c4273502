package aggregation;

import transport.NodeResponseCallback;

/**
 * Merges the partial result of one node into a cluster-wide result. As a NodeResponseCallback it
 * takes the answers of a broadcast request.
 */
public interface MergeCallback<T> extends NodeResponseCallback<T> {

    void merge(String nodeId, T partial);

    @Override
    default void onResponse(final String nodeId, final T response) {
        merge(nodeId, response);
    }
}
