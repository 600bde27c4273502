package viewhandlers;

import cluster.ClusterMessenger;

import viewrequests.HealthRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the departed nodes once the node has applied them.
 */
public class HealthResponseHandler extends SyncResponseHandler<HealthRequest> {

    public HealthResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
