package persistence.store;

import com.hivemq.spi.annotations.NotNull;

public class BucketHasher {

    /**
     * Maps a key to a bucket index derived from its hash code.
     */
    public static int bucketIndex(@NotNull final String key, final int numBuckets) {
        // Taking the remainder before abs keeps the result in 0 to numBuckets-1, e.g. -7 % 4 = -3,
        // giving 3. Zero buckets throws ArithmeticException.
        return Math.abs(key.hashCode() % numBuckets);
    }

}
