/*
 * Replicates client last wills between nodes. collect snapshots the will store and keeps the wills
 * whose client id the filter matches. apply stores each received will under its client id. sync
 * asks the cluster messenger to transfer the wills under the client-session slot. Both collect and
 * apply finish their work before returning an already completed future.
 */
package leavesync;

import cluster.ClusterMessenger;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import leaverequests.LeaveEntry;
import leaverequests.LeaveRequest;

import messages.MessageStore;
import messages.StoredMessage;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The wills of the clients, replicated to the other nodes.
 */
@Singleton
public class LeaveSyncSource extends SyncSource {

    private final MessageStore wills;
    private final Provider<ClusterMessenger> messenger;

    @Inject
    public LeaveSyncSource(final MessageStore wills, final Provider<ClusterMessenger> messenger) {
        this.wills = wills;
        this.messenger = messenger;
    }

    /**
     * The wills of the clients the filter matches.
     */
    public ListenableFuture<ImmutableSet<LeaveEntry>> collect(@NotNull final Client filter) {
        final ImmutableSet.Builder<LeaveEntry> entries = ImmutableSet.builder();
        // getAll works on a copy, so wills added or removed during the scan do not affect this
        // pass.
        for (final Map.Entry<String, StoredMessage> will : wills.getAll().entrySet()) {
            if (filter.matches(will.getKey())) {
                entries.add(new LeaveEntry(will.getKey(), will.getValue()));
            }
        }
        return Futures.immediateFuture(entries.build());
    }

    public ListenableFuture<Void> apply(@NotNull final LeaveRequest request) {
        for (final LeaveEntry entry : request.getEntries()) {
            // A will already stored for the same client id is replaced by the received one.
            wills.put(entry.getClientId(), entry.getWill());
        }
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncLeave(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
