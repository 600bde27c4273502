/* Stand-in for the broker host's configuration provider: only the member the project calls. */
package configuration;

import java.io.File;

public interface ConfigurationProvider {

    /** The folder under which the broker keeps its persistent data. */
    File getDataFolder();
}
