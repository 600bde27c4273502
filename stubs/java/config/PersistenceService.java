/* Stand-in for the broker host's persistence service: only the member the project calls. */
package config;

import java.io.Closeable;

public interface PersistenceService {

    /** Hands a persistence to the broker, which closes it when the broker stops. */
    void register(Closeable persistence);
}
