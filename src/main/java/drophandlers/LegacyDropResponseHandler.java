package drophandlers;

import cluster.ClusterMessenger;

import droprequests.LegacyDropRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the message queue sizes to a node older than 3.3.0 once the node has applied them.
 */
public class LegacyDropResponseHandler extends SyncResponseHandler<LegacyDropRequest> {

    public LegacyDropResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
