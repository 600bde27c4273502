package util;

/**
 * Spreads counter values over the whole long range.
 */
public class HashUtil {

    /**
     * A 64-bit mix (the finalizer of MurmurHash3) of the value, never negative, so that a
     * remainder of it is never negative either.
     */
    public static long hash(final long value) {
        long h = value;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return h & Long.MAX_VALUE;
    }
}
