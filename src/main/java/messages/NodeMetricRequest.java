package messages;

/**
 * Asks a node for its dropped-message snapshot (answered with a ClientSnapshot).
 */
public class NodeMetricRequest {
}
