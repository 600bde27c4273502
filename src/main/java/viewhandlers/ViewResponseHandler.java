package viewhandlers;

import cluster.ClusterMessenger;

import viewrequests.ViewRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the node versions once the node has applied them.
 */
public class ViewResponseHandler extends SyncResponseHandler<ViewRequest> {

    public ViewResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
