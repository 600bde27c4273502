/*
 * Polls the cluster until every running or shutting-down node has reported that replication of its
 * data to this node is finished. replicate() schedules checkReplication at a fixed rate, and each
 * tick sends a replication-finished request to each node still pending. A true answer, or a node
 * found unavailable, unknown or shut down, adds that node to the shared replicatedNodes set.
 * finishedFuture completes once no pending node remains, or fails on the first error, and either
 * outcome cancels the poll. isMerge only changes the wording of the progress log.
 */
package cluster;

import config.ConfigReader;

import transport.ClusterRequestSender;

import requests.ReplicationFinishedRequest;

import responses.ResponseCallback;

import rpc.RequestFuture;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks whether the replication of data from all other nodes is finished.
 */
public class ClusterJoinProcess {

    private static final Logger logger = LoggerFactory.getLogger( ClusterJoinProcess.class );

    private final ClusterNodeTracker clusterNodes;
    private final ClusterRequestSender requestSender;
    private final ConfigReader configReader;

    private final SettableFuture<Void> finishedFuture = SettableFuture.create();
    /**
     * Request callbacks on the scheduler write this set while each tick reads it, so it is
     * synchronized; the shown code only adds to it, so a node counted as replicated is not asked
     * again.
     */
    private final Set<String> replicatedNodes = Collections.synchronizedSet( new HashSet<String>() );
    private final ScheduledExecutorService scheduler;

    /**
     * Assigned in replicate() before the completion callback is registered, so that callback
     * always finds it set.
     */
    private ScheduledFuture pollFuture;
    private final boolean isMerge;
    /**
     * Counts only ticks that still found pending nodes; together with logInterval it spaces out
     * the progress message.
     */
    private int tickCount;
    private int logInterval;

    ClusterJoinProcess( ClusterNodeTracker clusterNodes, ClusterRequestSender requestSender, ConfigReader configReader, ScheduledExecutorService scheduler, boolean isMerge ) {
        this.clusterNodes = clusterNodes;
        this.requestSender = requestSender;
        this.configReader = configReader;
        this.scheduler = scheduler;
        this.isMerge = isMerge;
    }

    /**
     * Periodically checks if data replication from all nodes is finished.
     */
    public ListenableFuture<Void> replicate() {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "Replicating data from nodes {}.", clusterNodes.getNodesInStates( ClusterState.RUNNING, ClusterState.SHUTTING_DOWN ) );
        }

        // Must be positive: zero makes the division below throw ArithmeticException, and
        // scheduleAtFixedRate rejects a period that is not positive.
        final int pollInterval =
                configReader.getInt( "cluster.retry_interval.replication_finished" );

        logInterval = configReader
                .getInt( "cluster.merge-join.log-interval" );
        // Converts the log interval from milliseconds into ticks, with a minimum of one. For
        // example, 30000 ms over a 1000 ms poll gives 30, so the message is logged on ticks 0, 30,
        // 60 and so on; 500 over 1000 gives 0, which is raised to 1, so every tick logs.
        logInterval = Math.max( 1, logInterval / pollInterval );

        // The first check runs at once, and each tick returns right after sending its requests, so
        // later ticks do not wait for replies.
        pollFuture = scheduler.scheduleAtFixedRate( new Runnable() {
            @Override
            public void run() {
                try {
                    // do the actual replication check
                    checkReplication();
                }
                catch ( Exception e ) {
                    // if an exception happens, we kill the replication schedule
                    finishedFuture.setException( e );
                }
            }
        }, 0L, pollInterval, TimeUnit.MILLISECONDS );

        // Both outcomes cancel the poll, which would otherwise keep running because the runnable
        // catches every exception; cancel(true) may interrupt a tick in progress.
        Futures.addCallback( finishedFuture, new FutureCallback<Void>() {
            // This is not a FutureCallback method; onSuccess delegates to it.
            public void onFinished( final @Nullable Void aVoid ) {
                pollFuture.cancel( true );
            }

            @Override
            public void onFailure( final Throwable throwable ) {
                pollFuture.cancel( true );
            }

            @Override
            public void onSuccess( final Void result ) {
                onFinished( result );
            }
        }, scheduler );
        return finishedFuture;
    }

    public void checkReplication() {
        // Membership is read fresh on each tick, so nodes that enter or leave these states while
        // the process runs are picked up or dropped.
        final Set<String> nodes = clusterNodes.getNodesInStates( ClusterState.RUNNING, ClusterState.SHUTTING_DOWN );
        // replicate from all nodes not in state "finished"
        nodes.removeAll( replicatedNodes );

        if ( nodes.isEmpty() ) {
            // all nodes are in state "finished", quit
            finishedFuture.set( null );
            return;
        }

        // Tick 0 always passes this test, so the first pending check reports progress immediately.
        if ( tickCount % logInterval == 0 ) {
            if ( isMerge ) {
                logger.info( "Cluster merge process is still ongoing. Please do not shut down Brokerline." );
            } else {
                logger.info( "Cluster join process is still ongoing. Please do not shut down Brokerline." );
            }
        }

        tickCount++;

        // A node whose earlier request has not answered yet is asked again here, since only a
        // completed true reply takes it out of the pending set.
        for ( final String nodeId : nodes ) {
            // fire a replication request since we have not received the notification of this node so far
            final ListenableFuture<Boolean> requestFuture = requestReplication( nodeId );

            Futures.addCallback( requestFuture, new FutureCallback<Boolean>() {
                public void handleResult( final Boolean replicationFinished ) {
                    // A false or empty reply leaves the node pending, so it is asked again on
                    // the next tick.
                    if ( Boolean.TRUE.equals( replicationFinished ) ) {
                        // this node reached the finished state
                        replicatedNodes.add( nodeId );
                        logger.debug( "Replication of data from node {} finished.", nodeId );
                    }
                }

                @Override
                public void onFailure( final Throwable throwable ) {
                    // One failed request fails the whole process, not just this node, and the
                    // callback in replicate() then stops the poll.
                    finishedFuture.setException( throwable );
                }

                @Override
                public void onSuccess( final Boolean result ) {
                    handleResult( result );
                }
            }, scheduler );
        }
    }

    /**
     * Sends the request with the sender's default timeout and maps each possible outcome to a
     * Boolean through ReplicationRequestCallback, running it on the scheduler.
     */
    private ListenableFuture<Boolean> requestReplication( String nodeId ) {
        logger.trace( "Sending Replication finished request to {}.", nodeId );

        final ReplicationFinishedRequest request = new ReplicationFinishedRequest();
        RequestFuture requestFuture = requestSender.sendWithTimeout(
                request, nodeId, boolean.class, requestSender.defaultTimeout(), scheduler );

        return requestFuture.handleOn(
                new ReplicationRequestCallback(), scheduler
                                                                          );
    }

    /**
     * Unavailable, unknown or shut-down nodes count as replicated so they stop blocking. Busy and
     * timeout leave the node pending for the next tick. Each case completes the request's future.
     */
    private class ReplicationRequestCallback extends ResponseCallback<Boolean, ReplicationFinishedRequest> {

        @Override
        public void onResponse( final Boolean response ) {
            // Passes the node's own answer through; checkReplication counts the node as finished
            // only when that answer is true.
            resultFuture.set( response );
        }

        @Override
        public void onNodeUnavailable() {
            replicatedNodes.add( nodeId );
            resultFuture.set( true );
        }

        @Override
        public void onNodeUnknown() {
            replicatedNodes.add( nodeId );
            resultFuture.set( true );
        }

        @Override
        public void onNodeShutDown() {
            replicatedNodes.add( nodeId );
            resultFuture.set( true );
        }

        @Override
        public void onError( final Throwable execution ) {
            // Completing exceptionally makes the handler in checkReplication fail the whole
            // process.
            resultFuture.setException( execution );
        }

        @Override
        public void onBusy() {
            resultFuture.set( false );
        }

        @Override
        public void onTimeout() {
            resultFuture.set( false );
        }
    }

}
