/*
 * Merges each node's partial string set into one shared result set, skipping null partials.
 */
package publish;

import java.util.Set;

import aggregation.MergeCallback;

public class StringSetAggregator implements MergeCallback<Set> {

    private final Set<String> result;

    public StringSetAggregator(final Set<String> resultCollection) {
        this.result = resultCollection;
    }

    @Override
    public void merge(final String nodeId, final Set partialResult) {
        if (partialResult != null) {
            // Removing null here also mutates the caller's partial set.
            partialResult.remove(null);
            result.addAll(partialResult);
        }
    }
}
