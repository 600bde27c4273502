package persistence;

import com.hivemq.spi.annotations.Nullable;

/**
 * One attribute of a client, or all of them when the key is null.
 */
public class AttributeQuery {

    private final ClientIdRequest client;
    private final String key;

    public AttributeQuery(final ClientIdRequest client, @Nullable final String key) {
        this.client = client;
        this.key = key;
    }

    public ClientIdRequest getClient() {
        return client;
    }

    @Nullable
    public String getKey() {
        return key;
    }
}
