package writer;

import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import config.ConfigReader;

import expiry.ExpiryPolicy;

import persistence.store.BucketHasher;

import java.util.HashMap;
import java.util.Map;

/**
 * The version ({@link ExpiryPolicy}) of each client session this node keeps. There is one map per
 * bucket, and a bucket's map is only used from the writer task of that bucket.
 */
public class SessionMappings {

    private final Map<String, ExpiryPolicy>[] buckets;

    @SuppressWarnings("unchecked")
    public SessionMappings(final ConfigReader configReader) {
        buckets = new Map[configReader.getInt("persistence.bucket.count")];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new HashMap<>();
        }
    }

    @Nullable
    public ExpiryPolicy getExpiryPolicy(@NotNull final String clientId) {
        return bucket(clientId).get(clientId);
    }

    @NotNull
    public ExpiryPolicy getOrCreateExpiryPolicy(@NotNull final String clientId) {
        return bucket(clientId).computeIfAbsent(clientId, id -> new ExpiryPolicy());
    }

    /**
     * Records a change of the session made on the node: the new version follows the stored one.
     * The stored object is replaced, so a version handed out before stays as it was.
     */
    @NotNull
    public ExpiryPolicy getOrCreateExpiryPolicyForNode(@NotNull final String clientId, @NotNull final String nodeId) {
        final ExpiryPolicy policy = new ExpiryPolicy();
        final ExpiryPolicy current = getExpiryPolicy(clientId);
        if (current != null) {
            policy.merge(current);
        }
        policy.addNodeId(nodeId);
        putExpiryPolicy(clientId, policy);
        return policy;
    }

    public void putExpiryPolicy(@NotNull final String clientId, @NotNull final ExpiryPolicy policy) {
        bucket(clientId).put(clientId, policy);
    }

    public void removeExpiryPolicy(@NotNull final String clientId) {
        bucket(clientId).remove(clientId);
    }

    private Map<String, ExpiryPolicy> bucket(final String clientId) {
        return buckets[BucketHasher.bucketIndex(clientId, buckets.length)];
    }
}
