package staterequests;

import com.google.common.collect.ImmutableList;

/**
 * The cluster states of nodes, as the sending node knows them.
 */
public class StateRequest {

    private final ImmutableList<StateEntry> entries;

    public StateRequest(final ImmutableList<StateEntry> entries) {
        this.entries = entries;
    }

    public ImmutableList<StateEntry> getEntries() {
        return entries;
    }
}
