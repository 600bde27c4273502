package app.persistence;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

/**
 * SingleInstancePersistence supports only getClientData and throws from the other four methods.
 * ClusterPersistence supports all five. PersistenceProvider picks between them by the cluster
 * setting. getConnection in ClusterPersistence rejects a null connectedNode.
 */
public interface ClientPersistence {

    /**
     * Retrieve both session and connection details for a client
     *
     * @param clientId the client id to retrieve details for
     * @return a future containing a {@link ClientData} object with data for the client
     */
    ListenableFuture<ClientData> getClientData(@NotNull String clientId);

    /**
     * Retrieve session details for a client
     *
     * @param clientId the client id to retrieve details for
     * @return a future containing a {@link SessionInfo} object with data for the client
     */
    ListenableFuture<SessionInfo> getSession(@NotNull String clientId);

    /**
     * Retrieve connection details for a client
     *
     * @param clientId      the client id to retrieve details for
     * @param connectedNode the node to which the client is connected
     * @return a future containing a {@link ConnectionInfo} object with data for the client
     */
    ListenableFuture<ConnectionInfo> getConnection(@NotNull String clientId, String connectedNode);

    /**
     * Retrieve session details for a client immediately
     *
     * @param clientId the client id to retrieve details for
     * @return a {@link SessionInfo} object with data for the client
     */
    SessionInfo getSessionNow(@NotNull String clientId);

    /**
     * Retrieve connection details for a client. Returns immediately
     *
     * @param clientId the client id to retrieve details for
     * @return a {@link ConnectionInfo} object with data for the client
     */
    ConnectionInfo getConnectionNow(@NotNull String clientId);


}
