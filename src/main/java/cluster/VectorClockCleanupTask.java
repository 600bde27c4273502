/*
 * Removes vector clock entries for nodes whose registry timestamp is older than maxAgeMillis,
 * making one pass over all registry timestamps each time run() is called.
 */
package cluster;

import clock.VectorClock;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorClockCleanupTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(VectorClockCleanupTask.class);

    private final VectorClock vectorClock;
    private final ClusterNodeRegistry nodeRegistry;
    private final long maxAgeMillis;

    public VectorClockCleanupTask(VectorClock vectorClock, ClusterNodeRegistry nodeRegistry, long maxAgeMillis) {
        this.vectorClock = vectorClock;
        this.nodeRegistry = nodeRegistry;
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public void run() {
        try {
            Map<String,Long> timestamps = nodeRegistry.getNodeTimestamps();
            for (Map.Entry<String,Long> entry : timestamps.entrySet()) {
                // The comparison is strict: a timestamp of 1000 with a maxAge of 500 is removed at
                // 1501 but kept at 1500. The current time is read again for each entry.
                if(entry.getValue() + maxAgeMillis < System.currentTimeMillis()) {
                    vectorClock.removeNode(entry.getKey());
                }
            }
        }
        catch(Exception e) {
            // Catching here keeps run() from throwing, which under a scheduled executor would stop
            // all later runs.
            logger.error("Exception in Vector Clock cleanup task. ", e);
        }


    }
}
