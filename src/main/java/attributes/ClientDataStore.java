package attributes;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import writer.Client;

import message.ClientMessage;

import expiry.ExpiryPolicy;

import subscription.Subscription;

import app.persistence.ClientConnection;

/**
 * Most calls return futures. getClient, resolveAddress, getGroupMembersSync, getClientConnections
 * and getExpiredConnections return their results directly.
 */
public interface ClientDataStore {

    ListenableFuture<ClientRecord> loadClient(@NotNull String clientId);

    ClientRecord getClient(@NotNull String clientId);


    ListenableFuture<ClientMessage> pollMessages(@NotNull String clientId, boolean flag, @NotNull String topicFilter, int count);

    ListenableFuture<Void> unsubscribe(@NotNull String clientId, @NotNull String topicFilter);

    ListenableFuture<Void> addClient(@NotNull String clientId, @NotNull ClientRecord clientRecord, long ntw, ExpiryPolicy expiryPolicy);

    ListenableFuture<ImmutableSet<Subscription>> getSubscriptions(@NotNull Client normalized);

    ListenableFuture<Void> removeClient(String clientId);

    ListenableFuture<Void> removeSubscriptions(@NotNull Client client);

    ListenableFuture<Void> fetchQueuedMessages(long globalId, List<String> transitiveSubscribers, int maxQoS);

    ListenableFuture<Void> updateClient(@NotNull String clientId, @NotNull ClientRecord updatedClient, long ntw, ExpiryPolicy expiryPolicy);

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
     * Takes the executor to use, unlike getGroupMembersSync, which takes none and returns the map
     * directly.
     */
    ListenableFuture<Map<String, Set<String>>> getGroupMembers(@NotNull Set<String> groupMatch, @NotNull ExecutorService executorService);

    Map<String, Set<String>> getGroupMembersSync(@NotNull Set<String> groupMatch);

    ListenableFuture<Boolean> disconnectClient(String clientId, boolean sendWill);

    Set<ClientConnection> getClientConnections(int hazelcastMapNumber);

    Set<ClientConnection> getExpiredConnections(int targetBucket);
}
