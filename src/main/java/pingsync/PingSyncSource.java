/*
 * Builds this node's ping and hands it to the sync machinery inherited from SyncSource: collect
 * produces the payload, and sync sends it to one node through the cluster messenger.
 */
package pingsync;

import cluster.ClusterMessenger;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import config.InstanceIdentity;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import pingrequests.PingRequest;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The pings that tell the other nodes this node is alive.
 */
@Singleton
public class PingSyncSource extends SyncSource {

    private final InstanceIdentity instanceIdentity;
    /**
     * Looked up through the provider on each sync call, not when this singleton is constructed.
     */
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public PingSyncSource(final InstanceIdentity instanceIdentity, final Provider<ClusterMessenger> messenger) {
        this.instanceIdentity = instanceIdentity;
        this.messenger = messenger;
    }

    public ListenableFuture<PingRequest> collect(@NotNull final Client filter, @NotNull final String nodeId) {
        // The filter and target node are ignored; every call stamps this node's id with the
        // current wall-clock milliseconds and returns it in an already-completed future.
        return Futures.immediateFuture(new PingRequest(instanceIdentity.getNodeId(), System.currentTimeMillis()));
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncPing(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
