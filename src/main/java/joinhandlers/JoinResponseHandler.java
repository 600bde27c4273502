package joinhandlers;

import cluster.ClusterMessenger;

import joinrequests.JoinRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the client groups once the node has applied them.
 */
public class JoinResponseHandler extends SyncResponseHandler<JoinRequest> {

    public JoinResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
