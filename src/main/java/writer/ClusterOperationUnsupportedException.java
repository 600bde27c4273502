package writer;

/**
 * Thrown by a single-node implementation when it is asked for an operation that only a cluster
 * can answer.
 */
public class ClusterOperationUnsupportedException extends RuntimeException {

    public ClusterOperationUnsupportedException(final String message) {
        super(message);
    }
}
