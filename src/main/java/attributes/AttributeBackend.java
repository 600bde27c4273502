package attributes;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * The session attributes of the clients, by client id and key. Each call completes its future on
 * the given executor.
 */
public interface AttributeBackend {

    /**
     * @return true when stored, false when the write failed
     */
    ListenableFuture<Boolean> setAttribute(String clientId, String key, byte[] value, ListeningExecutorService executor);

    ListenableFuture<byte[]> getAttribute(String clientId, String key, ListeningExecutorService executor);

    ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(String clientId, ListeningExecutorService executor);

    ListenableFuture<byte[]> removeAttribute(String clientId, String key, ListeningExecutorService executor);

    ListenableFuture<Void> clearAttributes(String clientId, ListeningExecutorService executor);
}
