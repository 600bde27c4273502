package store;

import app.persistence.ClientConnection;

import attributes.ClientRecord;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import component.Component;

import config.ConfigReader;
import config.InstanceIdentity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import nodes.NodeRegistry;

import persistence.store.BucketHasher;

import util.ExpiryCheck;

import writer.Client;
import writer.ClientEntry;

/**
 * The client sessions of this broker: one record per client id with the time it last changed,
 * kept in "persistence.bucket.count" buckets by client id. The broker writes it on connect and
 * disconnect (in a cluster through the cluster session persistence, a bucket's writer task at a
 * time); the client list and the client detail view read it.
 */
@Component
public class ClientSessionStore {

    private final Map<String, ClientEntry<ClientRecord>>[] buckets;
    private final String localNodeId;

    @Inject
    @SuppressWarnings("unchecked")
    public ClientSessionStore(final ConfigReader configReader, final InstanceIdentity instanceIdentity) {
        buckets = new Map[configReader.getInt("persistence.bucket.count")];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new ConcurrentHashMap<>();
        }
        localNodeId = instanceIdentity.getNodeId();
    }

    @Nullable
    public ClientRecord loadClient(@NotNull final String clientId) {
        return getClientInBucket(clientId, bucketOf(clientId));
    }

    @Nullable
    public ClientRecord getClientInBucket(@NotNull final String clientId, final int bucket) {
        final ClientEntry<ClientRecord> entry = buckets[bucket].get(clientId);
        return entry != null ? entry.getRecord() : null;
    }

    /**
     * @return the time in milliseconds the client's record was last written, null for an unknown
     * client
     */
    @Nullable
    public Long getLastSeen(@NotNull final String clientId) {
        return getLastSeen(clientId, bucketOf(clientId));
    }

    @Nullable
    public Long getLastSeen(@NotNull final String clientId, final int bucket) {
        final ClientEntry<ClientRecord> entry = buckets[bucket].get(clientId);
        return entry != null ? entry.getTimestamp() : null;
    }

    public void putClient(@NotNull final String clientId, @NotNull final ClientRecord record, final long timestamp) {
        putClient(clientId, record, timestamp, bucketOf(clientId));
    }

    public void putClient(@NotNull final String clientId, @NotNull final ClientRecord record, final long timestamp, final int bucket) {
        buckets[bucket].put(clientId, new ClientEntry<>(record, timestamp));
    }

    /**
     * Marks the client disconnected at the time given when its record names the node address.
     *
     * @return the record stored now, null for an unknown client
     */
    @Nullable
    public ClientRecord swapClient(@NotNull final String clientId, @NotNull final String address, final long timestamp, final int bucket) {
        final ClientEntry<ClientRecord> entry = buckets[bucket].computeIfPresent(clientId, (id, current) -> {
            final ClientRecord record = current.getRecord();
            return record.getNodeId().equals(address)
                    ? new ClientEntry<>(new ClientRecord(false, record.isCleanStart(), address, record.getSessionExpiry()), timestamp)
                    : current;
        });
        return entry != null ? entry.getRecord() : null;
    }

    /**
     * Removes the client's record unless the client is connected.
     */
    public void clearClient(@NotNull final String clientId) {
        buckets[bucketOf(clientId)].computeIfPresent(clientId, (id, current) -> current.getRecord().isConnected() ? current : null);
    }

    /**
     * The records in the bucket that name the node.
     */
    @NotNull
    public Map<String, ClientRecord> getClientsInBucket(@NotNull final String nodeId, final int bucket) {
        final Map<String, ClientRecord> clients = new HashMap<>();
        for (final Map.Entry<String, ClientEntry<ClientRecord>> entry : buckets[bucket].entrySet()) {
            if (nodeId.equals(entry.getValue().getRecord().getNodeId())) {
                clients.put(entry.getKey(), entry.getValue().getRecord());
            }
        }
        return clients;
    }

    @NotNull
    public Map<String, ClientEntry<ClientRecord>> getSessionsInBucket(@NotNull final Client filter, final int bucket) {
        final Map<String, ClientEntry<ClientRecord>> sessions = new HashMap<>();
        for (final Map.Entry<String, ClientEntry<ClientRecord>> entry : buckets[bucket].entrySet()) {
            if (filter.matches(entry.getKey())) {
                sessions.put(entry.getKey(), entry.getValue());
            }
        }
        return sessions;
    }

    @NotNull
    public Set<String> getClientIdsForFilter(@NotNull final Client filter, final int bucket) {
        return ImmutableSet.copyOf(getSessionsInBucket(filter, bucket).keySet());
    }

    /**
     * The clients in the bucket that the node registry gives to the node.
     */
    @NotNull
    public Collection<String> getClientIdsInBucket(@NotNull final NodeRegistry nodeRegistry, @NotNull final String nodeId, final int bucket) {
        final ImmutableSet.Builder<String> clientIds = ImmutableSet.builder();
        for (final String clientId : buckets[bucket].keySet()) {
            if (nodeId.equals(nodeRegistry.getResponsibleNode(clientId))) {
                clientIds.add(clientId);
            }
        }
        return clientIds.build();
    }

    /**
     * The sessions in the bucket that the client list shows: connected, or persistent and not
     * expired.
     */
    @NotNull
    public Set<ClientConnection> getConnectionsInBucket(final int bucket) {
        final long now = System.currentTimeMillis();
        final Set<ClientConnection> connections = new HashSet<>();
        for (final Map.Entry<String, ClientEntry<ClientRecord>> entry : buckets[bucket].entrySet()) {
            final ClientRecord record = entry.getValue().getRecord();
            if ((record.isActive() || record.isPersistent()) && !ExpiryCheck.isExpired(record, now - entry.getValue().getTimestamp())) {
                connections.add(new ClientConnection(entry.getKey(), record.isConnected(), localNodeId, record.isCleanStart(), null, null));
            }
        }
        return connections;
    }

    /**
     * @return every stored record by client id
     */
    @NotNull
    public ImmutableMap<String, ClientRecord> getClients() {
        final ImmutableMap.Builder<String, ClientRecord> builder = ImmutableMap.builder();
        for (final Map<String, ClientEntry<ClientRecord>> bucket : buckets) {
            for (final Map.Entry<String, ClientEntry<ClientRecord>> entry : bucket.entrySet()) {
                builder.put(entry.getKey(), entry.getValue().getRecord());
            }
        }
        return builder.build();
    }

    private int bucketOf(final String clientId) {
        return BucketHasher.bucketIndex(clientId, buckets.length);
    }
}
