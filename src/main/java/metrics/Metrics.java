package metrics;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * When and where the client details are read: the current time and this host's address.
 */
public class Metrics {

    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    public Object getAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (final UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
