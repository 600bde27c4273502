/* Stand-in for the broker host's web interface listener settings: adds the HTTP and HTTPS listeners named in the host's configuration to the web interface configuration. */
package host;

import app.webinterface.config.HttpListener;
import app.webinterface.config.HttpsListener;
import app.webinterface.config.WebInterfaceConfig;

import com.google.common.base.Splitter;

import config.ConfigReader;

import java.util.List;

import javax.inject.Inject;

/**
 * Keys: webinterface.http.port, webinterface.https.port, each with an optional .bind.address
 * (default webinterface.default.bind.address); webinterface.https.keystore.path,
 * webinterface.https.keystore.password, webinterface.https.private.key.password (default the
 * keystore password), and comma separated webinterface.https.protocols and
 * webinterface.https.cipher.suites (empty: the JVM's defaults).
 */
class WebListeners {

    private final ConfigReader configReader;

    WebListeners(final ConfigReader configReader) {
        this.configReader = configReader;
    }

    @Inject
    void addTo(final WebInterfaceConfig config) {
        if (configReader.getString("webinterface.http.port") != null) {
            config.addHttpListener(new HttpListener(configReader.getInt("webinterface.http.port"), bindAddress("http")));
        }
        if (configReader.getString("webinterface.https.port") != null) {
            final String password = configReader.getString("webinterface.https.keystore.password");
            final String keyPassword = configReader.getString("webinterface.https.private.key.password");
            config.addHttpsListener(new HttpsListener(configReader.getInt("webinterface.https.port"), bindAddress("https"),
                    list("webinterface.https.protocols"), list("webinterface.https.cipher.suites"),
                    configReader.getString("webinterface.https.keystore.path"), password, keyPassword != null ? keyPassword : password));
        }
    }

    private String bindAddress(final String scheme) {
        final String address = configReader.getString("webinterface." + scheme + ".bind.address");
        return address != null ? address : configReader.getString("webinterface.default.bind.address");
    }

    private List<String> list(final String key) {
        final String value = configReader.getString(key);
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(value != null ? value : "");
    }
}
