package dropped;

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
}
