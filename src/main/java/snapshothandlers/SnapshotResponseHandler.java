package snapshothandlers;

import cluster.ClusterMessenger;

import snapshotrequests.SnapshotRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the topic subscriptions once the node has applied them.
 */
public class SnapshotResponseHandler extends SyncResponseHandler<SnapshotRequest> {

    public SnapshotResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
