package attributes;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import writer.Client;

import outgoing.ClientMessage;

import expiry.ExpiryPolicy;

import requests.Subscription;

import app.persistence.ClientConnection;

/**
 * Most calls return futures. getLocalClient, resolveAddress, getNodeClients, getClientConnections
 * and getExpiredConnections return their results directly.
 */
public interface ClientDataStore {

    ListenableFuture<ClientRecord> getClient(@NotNull String clientId);

    ClientRecord getLocalClient(@NotNull String clientId);


    ListenableFuture<ClientMessage> connectClient(@NotNull String clientId, boolean flag, @NotNull String topicFilter, int count);

    ListenableFuture<Void> unsubscribe(@NotNull String clientId, @NotNull String topicFilter);

    ListenableFuture<Void> addClient(@NotNull String clientId, @NotNull ClientRecord clientRecord, long ntw, ExpiryPolicy expiryPolicy);

    ListenableFuture<ImmutableSet<Subscription>> getSubscriptions(@NotNull Client normalized);

    ListenableFuture<Void> cleanupSessionAsync(String clientId);

    ListenableFuture<Void> removeSubscriptions(@NotNull Client client);

    ListenableFuture<Void> fetchQueuedMessages(long globalId, List<String> transitiveSubscribers, int maxQoS);

    ListenableFuture<Void> mergeClient(@NotNull String clientId, @NotNull ClientRecord updatedClient, long ntw, ExpiryPolicy expiryPolicy);

    ListenableFuture<Void> replaceClient(@NotNull String oldClientId, @NotNull ClientRecord clientRecord, long ntw, ExpiryPolicy expiryPolicy);

    String resolveAddress(@NotNull String restIp);

    /**
     * The caller supplies the executor for this lookup.
     */
    ListenableFuture<String> fetchPassword(@NotNull String clientId, ExecutorService executor);

    ListenableFuture<Set<String>> getAllClientIds();

    ListenableFuture<Set<String>> getConnectedClients();

    ListenableFuture<Set<String>> getClientGroups();

    /**
     * Takes the executor to use, unlike getNodeClients, which takes none and returns the map
     * directly.
     */
    ListenableFuture<Map<String, Set<String>>> getGroupMembers(@NotNull Set<String> groupMatch, @NotNull ExecutorService executorService);

    Map<String, Set<String>> getNodeClients(@NotNull Set<String> groupMatch);

    ListenableFuture<Boolean> disconnectClient(String clientId, boolean sendWill);

    Set<ClientConnection> getClientConnections(int hazelcastMapNumber);

    Set<ClientConnection> getExpiredConnections(int targetBucket);
}
