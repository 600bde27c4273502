package nodes;

import attributes.ClientDataStore;

import transport.ClusterRequestSender;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The nodes of the current cluster view, as the request sender sees them.
 */
@Singleton
public class LiveNodeRegistry implements NodeRegistry {

    private final ClusterRequestSender requestSender;
    private final Provider<ClientDataStore> sessions;

    @Inject
    public LiveNodeRegistry(final ClusterRequestSender requestSender, final Provider<ClientDataStore> sessions) {
        this.requestSender = requestSender;
        this.sessions = sessions;
    }

    /** The client's node in the ring of the sorted live node ids (a hash of the client id). */
    @Override
    public String getResponsibleNode(final String clientId) {
        return requestSender.getNodesForClient(clientId, 1).iterator().next();
    }

    /**
     * The node the client's session record names while it is connected, else the node that keeps
     * the client's session.
     */
    @Override
    public String getConnectedNode(final String clientId) {
        return sessions.get().resolveAddress(clientId);
    }

    @Override
    public Iterable<String> getAllNodes() {
        return getNodeIds();
    }

    @Override
    public Set<String> getNodeIds() {
        return requestSender.getNodeIds();
    }
}
