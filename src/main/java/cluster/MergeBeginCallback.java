/*
 * Second step of the merge chain. Once the merge announcement succeeds, it logs the start, runs a
 * ClusterJoinProcess in merge mode, and passes that process's completion to
 * ReplicationFinishedCallback on the coordinator's callback executor. It reaches the coordinator
 * through previousCallback, and any failure fails the outer result future.
 */
package cluster;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

class MergeBeginCallback implements FutureCallback<Void> {

    final MergeStartCallback previousCallback;

    MergeBeginCallback( MergeStartCallback callback ) {
        this.previousCallback = callback;
    }

    public void onJoinStarted( final Void result ) {
        ClusterMergeCoordinator.logger.info( "Starting cluster merge process. This may take a while. Please do not shut down Brokerline." );

        // A new process is built from the coordinator's collaborators; the true flag only selects
        // merge wording in the progress log.
        ClusterJoinProcess process = new ClusterJoinProcess( previousCallback.outerCallback.owner.clusterNodes,
                previousCallback.outerCallback.owner.requestSender, previousCallback.outerCallback.owner.configReader,
                previousCallback.outerCallback.owner.scheduler, true );
        final ListenableFuture<Void> startReplication = process.replicate();
        Futures.addCallback( startReplication, new ReplicationFinishedCallback( this ),
                previousCallback.outerCallback.owner.callbackExecutor );

    }

    @Override
    public void onFailure( final Throwable throwable ) {
        previousCallback.outerCallback.resultFuture.setException( throwable );
    }

    @Override
    public void onSuccess( final Void result ) {
        onJoinStarted( result );
    }
}
