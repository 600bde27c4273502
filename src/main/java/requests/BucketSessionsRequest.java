package requests;

/**
 * Asks a node for the client list rows of the clients connected to it in a bucket.
 */
public class BucketSessionsRequest extends BucketRequest {

    public BucketSessionsRequest(final int bucket) {
        super(bucket);
    }
}
