package snapshotrequests;

import com.google.common.collect.ImmutableSet;

import requests.SnapshotEntry;

/**
 * The topic subscriptions of a node's clients, for another node to take in.
 */
public class SnapshotRequest {

    private final ImmutableSet<SnapshotEntry> entries;

    public SnapshotRequest(final ImmutableSet<SnapshotEntry> entries) {
        this.entries = entries;
    }

    public ImmutableSet<SnapshotEntry> getEntries() {
        return entries;
    }
}
