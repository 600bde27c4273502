package dropped;

import com.google.common.collect.ImmutableMap;

import snapshot.ClientSnapshot;
import snapshot.DropReason;

/**
 * The store of this node's dropped-message counters.
 */
public interface ApplicationService {

    /** The counters of this node, one time series per reason. */
    ClientSnapshot getClientSnapshot();

    /** When a message was last dropped for the reason (epoch millis), 0 if never. */
    long getTimestamp(DropReason reason);

    /** The drops per client id. */
    ImmutableMap<String, ClientDroppedMetrics> getClientMetrics();

    /** The drops per shared subscription group. */
    ImmutableMap<String, GroupDroppedMetrics> getGroupMetrics();

    void resetClientMetrics();

    void resetGroupMetrics();

    /**
     * Counts one message the broker dropped for the client; the group is the client's shared
     * subscription group, null when the message was not for a group.
     */
    void messageDropped(String clientId, String group, DropReason reason, long size, int qos);
}
