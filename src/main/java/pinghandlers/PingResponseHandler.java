package pinghandlers;

import cluster.ClusterMessenger;

import pingrequests.PingRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes a ping once the node has answered it.
 */
public class PingResponseHandler extends SyncResponseHandler<PingRequest> {

    public PingResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
