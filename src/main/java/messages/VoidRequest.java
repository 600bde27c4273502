package messages;

/**
 * Asks a node to reset its per-client and per-group drop maps (answered with nothing).
 */
public class VoidRequest {
}
