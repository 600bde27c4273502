package requests;

/**
 * Asks a node for the ids of the client sessions it keeps.
 */
public class AllClientsRequest {
}
