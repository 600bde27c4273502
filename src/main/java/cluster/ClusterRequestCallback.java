package cluster;

import rpc.RequestFuture;

import requests.Subscription;

import subscriptions.LegacySubscriptionsRequest;
import subscriptions.SubscriptionsRequest;

import transport.ClusterRequestSender;

import replication.LegacySubscriptionsCallback;
import replication.SubscriptionsCallback;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.Nullable;

import writer.Client;

/**
 * Sends the loaded subscriptions to nodeId in a format chosen by a version check, and ties
 * resultFuture to that send.
 */
public class ClusterRequestCallback implements FutureCallback<ImmutableSet<Subscription>> {

    private final String nodeId;
    private final Client replicator;
    private final SettableFuture<Void> resultFuture;
    private final ClusterRequestSender clusterClient;
    private final ClusterMessenger stateListener;
    private final ListeningExecutorService executor;
    private final ClusterNodeRegistry storeClient;

    public ClusterRequestCallback( final String nodeId, final Client replicator,
                                   final SettableFuture<Void> resultFuture, final ClusterRequestSender clusterClient,
                                   final ClusterMessenger stateListener, final ListeningExecutorService executor, final ClusterNodeRegistry storeClient ) {
        this.nodeId = nodeId;
        this.replicator = replicator;
        this.resultFuture = resultFuture;
        this.clusterClient = clusterClient;
        this.stateListener = stateListener;
        this.executor = executor;
        this.storeClient = storeClient;
    }

    /**
     * subscriptions may be null and are passed unchanged into whichever request is built.
     */
    public void onNodesLoaded( @Nullable final ImmutableSet<Subscription> subscriptions ) {

        ListenableFuture<Integer> minSupportedVersionCheck = storeClient.compareToMinimumVersion( nodeId );
        Futures.addCallback( minSupportedVersionCheck, new FutureCallback<Integer>() {
            public void onCountReceived( final Integer versionCheck ) {

                // A negative result selects the legacy request; zero or positive selects
                // SubscriptionsRequest.
                if ( versionCheck < 0 ) {

                    final LegacySubscriptionsRequest request = LegacySubscriptionsRequest.fromSubscriptions( subscriptions );
                    final RequestFuture future = clusterClient.send( request, nodeId, Void.class );
                    // setFuture makes resultFuture follow the handled response, so it completes
                    // only when the node's reply has been processed.
                    resultFuture.setFuture( future.handle( new LegacySubscriptionsCallback(
                            stateListener,
                            replicator ) ) );
                } else {
                    final SubscriptionsRequest request = new SubscriptionsRequest( subscriptions );
                    final RequestFuture future = clusterClient.send( request, nodeId, Void.class );
                    resultFuture.setFuture( future.handle( new SubscriptionsCallback(
                            stateListener,
                            replicator ) ) );
                }
            }

            @Override
            public void onFailure( final Throwable throwable ) {
                // A failed version check fails resultFuture; no request is sent.
                resultFuture.setException( throwable );
            }

            @Override
            public void onSuccess( final Integer result ) {
                onCountReceived( result );
            }
        }, executor );


    }

    @Override
    public void onFailure( final Throwable throwable ) {
        // If loading the subscriptions fails, the version check is never run.
        resultFuture.setException( throwable );
    }

    @Override
    public void onSuccess( final ImmutableSet<Subscription> result ) {
        onNodesLoaded( result );
    }
}
