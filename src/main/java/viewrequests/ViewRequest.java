package viewrequests;

import com.google.common.collect.ImmutableMap;

/**
 * The broker versions of the nodes, as the sending node knows them.
 */
public class ViewRequest {

    private final ImmutableMap<String, String> entries;

    public ViewRequest(final ImmutableMap<String, String> entries) {
        this.entries = entries;
    }

    public ImmutableMap<String, String> getEntries() {
        return entries;
    }
}
