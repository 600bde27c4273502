/*
 * Adds the non-null elements of each node's partial set to a shared target set; null partials are
 * ignored.
 */
package publish;

import java.util.Set;

import aggregation.MergeCallback;

public class StringSetMerger implements MergeCallback<Set> {

    private final Set<String> target;

    public StringSetMerger(final Set<String> target) {
        this.target = target;
    }

    @Override
    public void merge(final String nodeId, final Set partialResult) {
        if (partialResult != null) {
            // Strips null elements in place, before copying.
            partialResult.remove(null);
            target.addAll(partialResult);
        }
    }
}
