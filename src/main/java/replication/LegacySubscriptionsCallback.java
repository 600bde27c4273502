package replication;

import cluster.ClusterMessenger;

import subscriptions.LegacySubscriptionsRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the client sessions to a node older than 3.3.0 once the node has applied them.
 */
public class LegacySubscriptionsCallback extends SyncResponseHandler<LegacySubscriptionsRequest> {

    public LegacySubscriptionsCallback(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
