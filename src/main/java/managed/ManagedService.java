package managed;

import dashboard.model.NodeStatistics;

/**
 * The dashboard statistics of this node.
 */
public interface ManagedService {

    NodeStatistics getStatistics();
}
