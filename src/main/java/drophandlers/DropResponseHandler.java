package drophandlers;

import cluster.ClusterMessenger;

import droprequests.DropRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the message queue sizes once the node has applied them.
 */
public class DropResponseHandler extends SyncResponseHandler<DropRequest> {

    public DropResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
