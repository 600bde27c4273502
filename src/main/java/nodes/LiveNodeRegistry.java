package nodes;

import transport.ClusterRequestSender;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The nodes of the current cluster view, as the request sender sees them.
 */
@Singleton
public class LiveNodeRegistry implements NodeRegistry {

    private final ClusterRequestSender requestSender;

    @Inject
    public LiveNodeRegistry(final ClusterRequestSender requestSender) {
        this.requestSender = requestSender;
    }

    /** The client's node in the ring of the sorted live node ids (a hash of the client id). */
    @Override
    public String getResponsibleNode(final String clientId) {
        return requestSender.getNodesForClient(clientId, 1).iterator().next();
    }

    /**
     * Nothing in the cluster records yet on which node a client is connected, so this answers the
     * node that keeps the client's session, as ClusterSessionPersistence.resolveAddress does for a
     * client without a connected session record.
     */
    @Override
    public String getConnectedNode(final String clientId) {
        return getResponsibleNode(clientId);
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
