package droprequests;

import com.google.common.collect.ImmutableMap;

/**
 * The sizes of the message queues of a node's offline clients, for another node to take in.
 */
public class DropRequest {

    private final ImmutableMap<String, Long> queueSizes;

    public DropRequest(final ImmutableMap<String, Long> queueSizes) {
        this.queueSizes = queueSizes;
    }

    public ImmutableMap<String, Long> getQueueSizes() {
        return queueSizes;
    }
}
