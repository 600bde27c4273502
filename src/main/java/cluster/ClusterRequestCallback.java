/*
 * Continues a subscription transfer to one node once the local subscriptions have loaded. It first
 * compares the node's version with the minimum, then sends either the legacy or the current
 * subscriptions request and ties resultFuture to that request's handled outcome. A failure while
 * loading the subscriptions or while comparing versions fails resultFuture instead.
 */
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

public class ClusterRequestCallback implements FutureCallback<ImmutableSet<Subscription>> {

    private final String nodeId;
    private final Client filter;
    /**
     * Supplied by the caller; this class completes it only through setFuture or setException.
     */
    private final SettableFuture<Void> resultFuture;
    private final ClusterRequestSender requestSender;
    private final ClusterMessenger messenger;
    /**
     * Runs the version-check callback.
     */
    private final ListeningExecutorService executor;
    private final ClusterNodeRegistry nodeRegistry;

    public ClusterRequestCallback( final String nodeId, final Client filter,
                                   final SettableFuture<Void> resultFuture, final ClusterRequestSender requestSender,
                                   final ClusterMessenger messenger, final ListeningExecutorService executor, final ClusterNodeRegistry nodeRegistry ) {
        this.nodeId = nodeId;
        this.filter = filter;
        this.resultFuture = resultFuture;
        this.requestSender = requestSender;
        this.messenger = messenger;
        this.executor = executor;
        this.nodeRegistry = nodeRegistry;
    }

    public void onSubscriptionsLoaded( @Nullable final ImmutableSet<Subscription> subscriptions ) {

        // Only the sign of the comparison result is used.
        ListenableFuture<Integer> minSupportedVersionCheck = nodeRegistry.compareToMinimumVersion( nodeId );
        Futures.addCallback( minSupportedVersionCheck, new FutureCallback<Integer>() {
            // This is not a FutureCallback method; onSuccess delegates to it on the executor.
            public void onVersionCompared( final Integer versionCheck ) {

                // A negative result selects the legacy request, built from the same subscription
                // set; zero or a positive value, such as 0 or 1, selects the current request.
                if ( versionCheck < 0 ) {

                    final LegacySubscriptionsRequest request = LegacySubscriptionsRequest.fromSubscriptions( subscriptions );
                    final RequestFuture future = requestSender.send( request, nodeId, Void.class );
                    // setFuture makes resultFuture follow the handled request, so it succeeds or
                    // fails when the callback-wrapped future does.
                    resultFuture.setFuture( future.handle( new LegacySubscriptionsCallback(
                            messenger,
                            filter ) ) );
                } else {
                    final SubscriptionsRequest request = new SubscriptionsRequest( subscriptions );
                    final RequestFuture future = requestSender.send( request, nodeId, Void.class );
                    resultFuture.setFuture( future.handle( new SubscriptionsCallback(
                            messenger,
                            filter ) ) );
                }
            }

            @Override
            public void onFailure( final Throwable throwable ) {
                resultFuture.setException( throwable );
            }

            @Override
            public void onSuccess( final Integer result ) {
                onVersionCompared( result );
            }
        }, executor );


    }

    @Override
    public void onFailure( final Throwable throwable ) {
        // Loading the subscriptions failed, so no request is sent to the node.
        resultFuture.setException( throwable );
    }

    @Override
    public void onSuccess( final ImmutableSet<Subscription> result ) {
        onSubscriptionsLoaded( result );
    }
}
