/*
 * First step of the merge chain. On success it marks the local node MERGING, informs the merge
 * start listener, announces the merge, and passes the outcome of the announcement to
 * MergeBeginCallback. A failure at this step fails the outer result future.
 */
package cluster;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

class MergeStartCallback implements FutureCallback<Void> {

    final ClusterMergeCoordinator.MergeCallback outerCallback;

    MergeStartCallback( ClusterMergeCoordinator.MergeCallback outerCallback ) {
        this.outerCallback = outerCallback;
    }

    public void onMergeStarted( final Void result ) {
        // The local state changes before the announcement is sent, so the node is already MERGING
        // while the announcement is under way.
        outerCallback.owner.clusterNodes.setNodeState( outerCallback.owner.requestSender.getLocalNodeId(), ClusterState.MERGING );
        outerCallback.owner.mergeStartListener.mergeStarted( outerCallback.owner.requestSender.getLocalNodeId() );

        final ListenableFuture<Void> announceFuture = outerCallback.owner.announceMerge();
        Futures.addCallback( announceFuture, new MergeBeginCallback( this ), outerCallback.owner.callbackExecutor );
    }

    @Override
    public void onFailure( final Throwable throwable ) {
        outerCallback.resultFuture.setException( throwable );
    }

    @Override
    public void onSuccess( final Void result ) {
        onMergeStarted( result );
    }
}
