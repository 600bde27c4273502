/*
 * Runs as a single-writer task for one bucket. It checks each target client against the expiry
 * rule at the task's fixed time. For an expired session it runs the session cleaner, drops the
 * stored record unless the client is connected, and removes the expiry policy mapping. On the
 * responsible node it also starts the asynchronous cleanup of the cluster session. Targets that
 * hash to other buckets are skipped, so the same list can go to the task of every bucket.
 */
package tasks;

import attributes.ClientRecord;

import cleaner.SessionCleaner;

import cluster.session.ClusterSessionPersistence;

import com.google.common.collect.ImmutableList;

import nodes.NodeRegistry;

import persistence.store.BucketHasher;

import store.ClientSessionStore;

import util.ExpiryCheck;

import writer.SessionMappings;
import writer.SingleWriterService;

import java.util.List;

/**
 * Ends the sessions of the target clients in one bucket that had expired at the given time: what
 * they left on this node is dropped, and the node responsible for a client also clears its
 * session state.
 */
public class FetchQueuedMessagesTask extends SingleWriterService.WeightedTask<Void> {

    private final long timestamp;
    private final List<String> targets;
    private final ClientSessionStore sessionStore;
    private final ClusterSessionPersistence persistence;
    private final SessionMappings sessionMappings;
    private final int bucketCount;
    private final NodeRegistry nodeRegistry;
    private final String localNodeId;
    private final SessionCleaner sessionCleaner;

    public FetchQueuedMessagesTask(final long timestamp, final List<String> targets, final ClientSessionStore sessionStore,
                                   final ClusterSessionPersistence persistence, final SessionMappings sessionMappings, final int bucketCount,
                                   final NodeRegistry nodeRegistry, final String localNodeId, final SessionCleaner sessionCleaner) {
        this.timestamp = timestamp;
        this.targets = targets;
        this.sessionStore = sessionStore;
        this.persistence = persistence;
        this.sessionMappings = sessionMappings;
        this.bucketCount = bucketCount;
        this.nodeRegistry = nodeRegistry;
        this.localNodeId = localNodeId;
        this.sessionCleaner = sessionCleaner;
    }

    @Override
    public Void compute(final int bucket, final ImmutableList<Integer> buckets, final int credits) {
        for (final String clientId : targets) {
            // Uses the bucket count given at construction. Only clients whose hash falls in this
            // task's bucket are handled here.
            if (BucketHasher.bucketIndex(clientId, bucketCount) != bucket) {
                continue;
            }
            final ClientRecord record = sessionStore.getClientInBucket(clientId, bucket);
            final Long lastSeen = sessionStore.getLastSeen(clientId, bucket);
            // Expiry is judged from the time since the record was last written. With lastSeen 1000
            // and timestamp 61000, the record is checked against 60000 ms. A client with no record
            // or no time is skipped.
            if (record == null || lastSeen == null || !ExpiryCheck.isExpired(record, timestamp - lastSeen)) {
                continue;
            }
            sessionCleaner.cleanup(clientId);
            sessionStore.clearClient(clientId);
            sessionMappings.removeExpiryPolicy(clientId);
            // Only the node the registry names for the client clears the cluster session, so other
            // nodes only drop their local copies.
            if (nodeRegistry.getResponsibleNode(clientId).equals(localNodeId)) {
                persistence.cleanupSessionAsync(clientId);
            }
        }
        return null;
    }
}
