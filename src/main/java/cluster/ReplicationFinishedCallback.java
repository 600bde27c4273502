/*
 * Last step of the merge chain. After replication finishes it broadcasts RUNNING. Only when that
 * broadcast succeeds does it mark the local node RUNNING, notify the merge end listener, call
 * finishMerge and complete the outer result future. If replication or the broadcast fails, the
 * outer future fails instead, and nothing here moves the local state away from MERGING.
 */
package cluster;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Is executed when replication finished.
 */
class ReplicationFinishedCallback implements FutureCallback<Void> {

    final MergeBeginCallback parentCallback;

    ReplicationFinishedCallback( MergeBeginCallback callback ) {
        this.parentCallback = callback;
    }

    public void onReplicationFinished( final Void result ) {
        // The broadcast comes first, so the local node and the listeners are updated only after
        // the cluster-wide state change has succeeded.
        ListenableFuture<Void> broadcastFuture =
                parentCallback.previousCallback.outerCallback.owner.broadcastState( ClusterState.RUNNING );

        Futures.addCallback( broadcastFuture, new FutureCallback<Void>() {

            // This is not a FutureCallback method; onSuccess delegates to it.
            public void onMergeFinished( final Void result ) {
                parentCallback.previousCallback.outerCallback.owner.clusterNodes.setNodeState(
                        parentCallback.previousCallback.outerCallback.owner.requestSender.getLocalNodeId(),
                        ClusterState.RUNNING
                                                                       );
                parentCallback.previousCallback.outerCallback.owner.mergeEndListener.mergeFinished(
                        parentCallback.previousCallback.outerCallback.owner.requestSender.getLocalNodeId()
                                                                       );
                parentCallback.previousCallback.outerCallback.owner
                        .finishMerge( parentCallback.previousCallback.outerCallback.owner.requestSender.getLocalNodeId() );
                // The future is completed only after the local state, the listener and finishMerge
                // have run, so anyone waiting sees a finished merge.
                parentCallback.previousCallback.outerCallback.resultFuture.set( null );
                ClusterMergeCoordinator.logger.info( "Finished cluster merge process successfully." );
            }

            @Override
            public void onFailure( final Throwable throwable ) {
                parentCallback.previousCallback.outerCallback.resultFuture.setException( throwable );
            }

            @Override
            public void onSuccess( final Void result ) {
                onMergeFinished( result );
            }
        }, parentCallback.previousCallback.outerCallback.owner.callbackExecutor );
    }

    @Override
    public void onFailure( final Throwable throwable ) {
        parentCallback.previousCallback.outerCallback.resultFuture.setException( throwable );
    }

    @Override
    public void onSuccess( final Void result ) {
        onReplicationFinished( result );
    }
}
