package transport;

/**
 * Receives the answer of one node to a broadcast request.
 */
public interface NodeResponseCallback<T> {

    void onResponse(String nodeId, T response);
}
