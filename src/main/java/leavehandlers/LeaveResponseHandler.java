package leavehandlers;

import cluster.ClusterMessenger;

import leaverequests.LeaveRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the wills once the node has applied them.
 */
public class LeaveResponseHandler extends SyncResponseHandler<LeaveRequest> {

    public LeaveResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
