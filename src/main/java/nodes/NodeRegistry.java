package nodes;

import java.util.Set;

/**
 * Knows the nodes of the cluster and which node is responsible for a client.
 */
public interface NodeRegistry {

    /** The node that keeps the client's session. */
    String getResponsibleNode(String clientId);

    /** The node the client is connected to, null when it is not connected. */
    String getConnectedNode(String clientId);

    Iterable<String> getAllNodes();

    Set<String> getNodeIds();
}
