package replication;

import cluster.ClusterMessenger;

import subscriptions.SubscriptionsRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the client sessions once the node has applied them.
 */
public class SubscriptionsCallback extends SyncResponseHandler<SubscriptionsRequest> {

    public SubscriptionsCallback(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
