package persistence;

/**
 * One attribute of a client: its key and value.
 */
public class AttributeEntry {

    private final String key;
    private final byte[] value;

    public AttributeEntry(final String key, final byte[] value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
