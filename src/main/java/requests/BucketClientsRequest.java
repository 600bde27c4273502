package requests;

/**
 * Asks a node for the client list rows of the sessions it keeps in a bucket.
 */
public class BucketClientsRequest extends BucketRequest {

    public BucketClientsRequest(final int bucket) {
        super(bucket);
    }
}
