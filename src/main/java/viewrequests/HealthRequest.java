package viewrequests;

import com.google.common.collect.ImmutableMap;

/**
 * The nodes that have left the cluster and when they were last seen, as the sending node knows
 * them.
 */
public class HealthRequest {

    private final ImmutableMap<String, Long> entries;

    public HealthRequest(final ImmutableMap<String, Long> entries) {
        this.entries = entries;
    }

    public ImmutableMap<String, Long> getEntries() {
        return entries;
    }
}
