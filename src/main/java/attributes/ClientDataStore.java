/*
 * Declares the contract for the client session store: looking up and connecting clients, releasing
 * a client from a node, and writing client records with a timestamp and an ExpiryPolicy. It also
 * covers subscription, cleanup and queued-message work, plus queries that map clients to cluster
 * nodes and list connections per bucket.
 */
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
 * and getChannelConnections return their results directly.
 */
public interface ClientDataStore {

    ListenableFuture<ClientRecord> getClient(@NotNull String clientId);

    ClientRecord getLocalClient(@NotNull String clientId);


    /**
     * The only call that takes a session expiry and a clean-start flag; its future carries a
     * ClientMessage rather than Void.
     */
    ListenableFuture<ClientMessage> connectClient(@NotNull String clientId, boolean isCleanStart, @NotNull String connectedNodeId, int sessionExpiry);

    ListenableFuture<Void> releaseClient(@NotNull String clientId, @NotNull String nodeId);

    /**
     * Add, merge and replace share one signature (id, record, timestamp, expiry policy), so at
     * this level they differ only by name.
     */
    ListenableFuture<Void> addClient(@NotNull String clientId, @NotNull ClientRecord clientRecord, long timestamp, ExpiryPolicy expiryPolicy);

    ListenableFuture<ImmutableSet<Subscription>> getSubscriptions(@NotNull Client filter);

    ListenableFuture<Void> cleanupSessionAsync(String clientId);

    ListenableFuture<Void> removeExpiryPolicies(@NotNull Client filter);

    /**
     * Works per bucket, like getClientConnections and getChannelConnections, so callers that walk
     * buckets one at a time use these three.
     */
    ListenableFuture<Void> fetchQueuedMessages(long timestamp, List<String> targets, int bucket);

    ListenableFuture<Void> mergeClient(@NotNull String clientId, @NotNull ClientRecord clientRecord, long timestamp, ExpiryPolicy expiryPolicy);

    ListenableFuture<Void> replaceClient(@NotNull String clientId, @NotNull ClientRecord clientRecord, long timestamp, ExpiryPolicy expiryPolicy);

    String resolveAddress(@NotNull String clientId);

    /**
     * Like getGroupMembers, this takes the executor to run on from the caller.
     */
    ListenableFuture<String> findConnectedNode(@NotNull String clientId, ExecutorService executor);

    ListenableFuture<Set<String>> getAllClientIds();

    ListenableFuture<Set<String>> getStoredClientIds();

    ListenableFuture<Set<String>> getClusterClientIds();

    /**
     * Takes the executor to use, unlike getNodeClients, which takes none and returns the map
     * directly.
     */
    ListenableFuture<Map<String, Set<String>>> getGroupMembers(@NotNull Set<String> clients, @NotNull ExecutorService executor);

    Map<String, Set<String>> getNodeClients(@NotNull Set<String> clients);

    /**
     * The sendWill flag is passed along with the disconnect; the future reports a Boolean outcome.
     */
    ListenableFuture<Boolean> disconnectClient(String clientId, boolean sendWill);

    Set<ClientConnection> getClientConnections(int bucket);

    Set<ClientConnection> getChannelConnections(int bucket);
}
