package transport;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import context.ClientContextRequest;

import rpc.RequestFuture;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Sends requests to other cluster nodes. A request is answered by the handler registered for its
 * type on the target node; the returned future completes with the answer, or fails when the node
 * is unknown, the request times out or the handler fails.
 */
public interface ClusterRequestSender {

    /** The name of this node in the cluster. */
    String getLocalNodeId();

    /** The names of all nodes in the current cluster view, this node included. */
    Set<String> getNodeIds();

    boolean isNodeConnected(String nodeId);

    /** The count nodes that keep the client's data, the responsible node first. */
    Set<String> getNodesForClient(String clientId, int count);

    /** The timeout of a request in milliseconds ("cluster.request.default_timeout"). */
    long defaultTimeout();

    <T> RequestFuture<T> send(Object request, String nodeId, Class<T> responseType);

    <T> RequestFuture<T> send(Object request, String nodeId, Class<T> responseType, ListeningExecutorService executor);

    <T> RequestFuture<T> sendRequest(Object request, String nodeId, Class<T> responseType);

    <T> RequestFuture<T> sendWithTimeout(Object request, String nodeId, Class<T> responseType, long timeoutMillis, ScheduledExecutorService executor);

    <T> RequestFuture<T> sendRequestWithTimeout(Object request, String nodeId, Class<T> responseType, long timeoutMillis, ExecutorService executor);

    <T> RequestFuture<T> request(ClientContextRequest<?> request, String nodeId, Class<T> responseType);

    /**
     * Sends the request to every node (with includeLocal, to this node too) and hands each mapped
     * answer to the callback. The returned future completes when all nodes have answered.
     */
    <T> ListenableFuture<Void> broadcastRequest(Object request, Class<T> responseType, Function<Object, T> mapper,
                                                boolean includeLocal, NodeResponseCallback<T> callback);
}
