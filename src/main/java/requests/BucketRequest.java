package requests;

/**
 * A cluster request about the client sessions of one bucket.
 */
public abstract class BucketRequest {

    private final int bucket;

    protected BucketRequest(final int bucket) {
        this.bucket = bucket;
    }

    public int getBucket() {
        return bucket;
    }
}
