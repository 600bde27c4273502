package mappers;

import com.google.common.base.Function;

import snapshot.ClientSnapshot;

/**
 * Maps a node's answer to a NodeMetricRequest to its snapshot.
 */
public class NodeMetricResponseMapper implements Function<ClientSnapshot, ClientSnapshot> {

    @Override
    public ClientSnapshot apply(final ClientSnapshot snapshot) {
        return snapshot;
    }
}
