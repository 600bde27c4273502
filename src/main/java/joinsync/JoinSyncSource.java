/*
 * Replicates client group memberships between nodes. collect gathers, bucket by bucket, every
 * group that has a member the filter matches, and tags each group with its bucket. apply writes
 * the groups of a received request back into those same buckets. sync hands the transfer to the
 * cluster messenger under the client-session slot. The bucket count is read once, at construction.
 */
package joinsync;

import cluster.ClusterMessenger;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import config.ConfigReader;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import joinrequests.JoinEntry;
import joinrequests.JoinRequest;

import model.ClientGroup;

import storage.GroupMembershipListener;

import writer.Client;
import writer.SessionSlots;
import writer.SyncSource;

/**
 * The client groups, bucket by bucket, replicated to the other nodes.
 */
@Singleton
public class JoinSyncSource extends SyncSource {

    private final GroupMembershipListener groups;
    private final Provider<ClusterMessenger> messenger;
    private final int bucketCount;

    @Inject
    public JoinSyncSource(final GroupMembershipListener groups, final Provider<ClusterMessenger> messenger, final ConfigReader configReader) {
        this.groups = groups;
        this.messenger = messenger;
        this.bucketCount = configReader.getInt("persistence.bucket.count");
    }

    /**
     * The groups that have a member the filter matches.
     */
    public ImmutableSet<JoinEntry> collect(@NotNull final Client filter) {
        final ImmutableSet.Builder<JoinEntry> entries = ImmutableSet.builder();
        // Buckets are scanned from 0 to bucketCount-1, so the entries come out grouped by bucket;
        // a count of zero yields an empty set.
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            for (final ClientGroup group : groups.findGroupsByClient(filter, bucket)) {
                // JoinEntry keeps identity equality, so the set does not merge equal groups that
                // are found twice.
                entries.add(new JoinEntry(bucket, group));
            }
        }
        return entries.build();
    }

    public ListenableFuture<Void> apply(@NotNull final JoinRequest request) {
        for (final JoinEntry entry : request.getEntries()) {
            // Each group goes back to the bucket it came from. The returned future is already
            // complete when apply returns.
            groups.putGroupChange(entry.getGroup(), entry.getBucket());
        }
        return Futures.immediateFuture(null);
    }

    @Override
    protected ListenableFuture<Void> sync(@NotNull final String nodeId) {
        return messenger.get().syncJoin(nodeId, SessionSlots.CLIENT_SESSION);
    }
}
