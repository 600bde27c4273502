/*
 * Measures disk use on the volume holding the home folder reported by system information. Used
 * bytes are returned from collect, and the total is kept for getTotalDiskSpace.
 */
package dashboard.metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.config.SystemInformation;

import component.Component2;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component2
public class DiskSpaceMetric implements MetricCollector<Long> {

    private final static Logger logger = LoggerFactory.getLogger(DiskSpaceMetric.class);

    private final SystemInformation systemInformation;
    /**
     * Set by each collect, so it reflects the latest call; 0 until the first call.
     */
    private long totalDiskSpace;

    @Inject
    public DiskSpaceMetric(SystemInformation systemInformation) {
        this.systemInformation = systemInformation;
    }

    @Override
    public ListenableFuture<Long> collect() {

        final long diskSpaceUsed;
        try {
            final File hiveMQHomeFolder = systemInformation.getHiveMQHomeFolder();
            totalDiskSpace = hiveMQHomeFolder.getTotalSpace();
            // Used = total − free; e.g. a total of 500 GB with 120 GB free gives 380 GB.
            diskSpaceUsed = totalDiskSpace - hiveMQHomeFolder.getFreeSpace();

        } catch (final Exception e) {
            logger.debug("Exception thrown at collecting disk space: ", e);
            // On failure, both the stored total and the returned used value become 1.
            totalDiskSpace = 1;
            return Futures.immediateFuture(1l);
        }

        return Futures.immediateFuture(diskSpaceUsed);
    }

    public long getTotalDiskSpace() {
        return totalDiskSpace;
    }
}
