package context;

import com.google.common.collect.ImmutableMap;

/**
 * Asks a node for its context: carries the sender's context and attributes, and is answered
 * with the receiver's context.
 */
public class ClientContextRequest<T> {

    private final T context;
    private final ImmutableMap<String, String> attributes;

    public ClientContextRequest(final T context, final ImmutableMap<String, String> attributes) {
        this.context = context;
        this.attributes = attributes;
    }

    public T getContext() {
        return context;
    }

    public ImmutableMap<String, String> getAttributes() {
        return attributes;
    }
}
