package statehandlers;

import cluster.ClusterMessenger;

import staterequests.StateRequest;

import responses.SyncResponseHandler;

import writer.Client;

/**
 * Completes the sync of the node states once the node has applied them.
 */
public class StateResponseHandler extends SyncResponseHandler<StateRequest> {

    public StateResponseHandler(final ClusterMessenger messenger, final Client filter) {
        super(messenger, filter);
    }
}
