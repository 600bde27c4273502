package requests;

/**
 * Asks a node whether it has replicated its data to the asking node; answered with a Boolean.
 */
public class ReplicationFinishedRequest {
}
