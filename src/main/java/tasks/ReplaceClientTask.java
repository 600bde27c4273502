package tasks;

import attributes.ClientRecord;

import cluster.session.ClusterSessionPersistence;

import com.google.common.collect.ImmutableList;

import expiry.ExpiryPolicy;

import store.ClientSessionStore;

import writer.SessionMappings;
import writer.SingleWriterService;

/**
 * Stores a client session sent by a node older than 3.3.0 as it is, in place of the stored one.
 * Those nodes do not compare versions, so the local node's changes to the session are taken in
 * the version as well.
 */
public class ReplaceClientTask extends SingleWriterService.WeightedTask<Void> {

    private final String clientId;
    private final ClientRecord record;
    private final long timestamp;
    private final ClientSessionStore sessionStore;
    private final SessionMappings sessionMappings;
    private final ExpiryPolicy expiryPolicy;

    public ReplaceClientTask(final String clientId, final ClientRecord record, final long timestamp, final ClientSessionStore sessionStore,
                             final ClusterSessionPersistence persistence, final SessionMappings sessionMappings, final ExpiryPolicy expiryPolicy,
                             final String localNodeId) {
        this.clientId = clientId;
        this.record = record;
        this.timestamp = timestamp;
        this.sessionStore = sessionStore;
        this.sessionMappings = sessionMappings;
        this.expiryPolicy = expiryPolicy;
    }

    @Override
    public Void compute(final int bucket, final ImmutableList<Integer> buckets, final int bucketCount) {
        sessionStore.putClient(clientId, record, timestamp, bucket);
        final ExpiryPolicy current = sessionMappings.getExpiryPolicy(clientId);
        if (current != null) {
            expiryPolicy.merge(current);
        }
        sessionMappings.putExpiryPolicy(clientId, expiryPolicy);
        return null;
    }
}
