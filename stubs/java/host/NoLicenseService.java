/* Stand-in for the broker host's licence service: no licence is installed and none can be, so it always reports the no-licence (evaluation) state and no other licence. */
package host;

import app.license.License;
import app.license.service.LicenseService;
import app.license.type.LicenseType;

import java.util.Collections;
import java.util.List;

public class NoLicenseService implements LicenseService {

    /** Without a licence the broker allows 25 connections, as the web interface's texts say. */
    private static final long EVALUATION_CONNECTIONS = 25;

    private final License none = new License(LicenseType.NONE, new License.Limits(EVALUATION_CONNECTIONS, 0, false),
            null, null, null, null, null, null, null, "sales@vendor.example", "http://www.brokerline.example/pricing/");

    @Override
    public License getActiveLicense() {
        return none;
    }

    @Override
    public List<License> getInactiveLicenses() {
        return Collections.emptyList();
    }

    @Override
    public List<License> getInvalidLicenses() {
        return Collections.emptyList();
    }
}
