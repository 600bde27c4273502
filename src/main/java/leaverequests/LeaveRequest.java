package leaverequests;

import com.google.common.collect.ImmutableSet;

/**
 * The wills of a node's clients, for another node to take in.
 */
public class LeaveRequest {

    private final ImmutableSet<LeaveEntry> entries;

    public LeaveRequest(final ImmutableSet<LeaveEntry> entries) {
        this.entries = entries;
    }

    public ImmutableSet<LeaveEntry> getEntries() {
        return entries;
    }
}
