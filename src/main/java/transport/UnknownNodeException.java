package transport;

/**
 * The target of a request is not a member of the cluster.
 */
public class UnknownNodeException extends RuntimeException {

    public UnknownNodeException(final String nodeId) {
        super("Unknown cluster node " + nodeId);
    }
}
