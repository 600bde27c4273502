package messages;

/**
 * Asks a node for its per-client and per-group drop maps (answered with a DroppedMetricMaps).
 */
public class DroppedMetricMapsRequest {
}
