package writer;

/**
 * A stored value with the time in milliseconds it was written.
 */
public class ClientEntry<T> {

    private final T record;
    private final long timestamp;

    public ClientEntry(final T record, final long timestamp) {
        this.record = record;
        this.timestamp = timestamp;
    }

    public T getRecord() {
        return record;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
