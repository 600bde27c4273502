/*
 * Starts the web interface from a configuration map, checks the configuration it fills in, and
 * checks that the UI page is served over both plain HTTP and HTTPS. The HTTPS side uses a keystore
 * that keytool makes at test time. The client trusts that same keystore, so the self-signed
 * certificate is accepted.
 */
package app.webinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;
import com.google.inject.Injector;

import app.web.PasswordHasher;
import app.webinterface.config.WebInterfaceConfig;

import config.ConfigReader;

import host.HostModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebInterfaceLauncherTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startFillsTheConfigurationAndServesTheUiOverHttpAndHttps() throws Exception {
        final File keyStore = new File(folder.getRoot(), "web.p12");
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // A nonzero exit means there is no keystore, and every HTTPS step after it would fail.
        assertEquals(0, keytool.waitFor());
        final int httpPort = freePort();
        final int httpsPort = freePort();
        // Only the default user's password hash is configured; the assertion below shows that user
        // is named admin.
        final String hash = new PasswordHasher().hash("secret", "admin");

        final Injector injector = WebInterfaceLauncher.start(new HostModule(new ConfigReader(ImmutableMap.<String, String>builder()
                .put("broker.home", folder.getRoot().getPath())
                .put("webinterface.default.user.password", hash)
                .put("webinterface.http.port", String.valueOf(httpPort))
                .put("webinterface.https.port", String.valueOf(httpsPort))
                .put("webinterface.https.keystore.path", keyStore.getPath())
                .put("webinterface.https.keystore.password", "changeit")
                .build())));

        final WebInterfaceConfig config = injector.getInstance(WebInterfaceConfig.class);
        assertEquals(ImmutableMap.of("admin", hash), config.getUsers());
        // 14400 is not in the map, so it is the idle time the configuration uses when none is
        // given.
        assertEquals(14400, config.getSessionIdleTime());

        // The keystore that holds the server's own key doubles as the client's trust store, so the
        // certificate keytool just made is trusted.
        final KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        final SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers are passed: the client presents no certificate and only checks the
        // server's.
        tls.init(null, trust.getTrustManagers(), null);

        for (final String url : new String[]{"http://127.0.0.1:" + httpPort + "/", "https://127.0.0.1:" + httpsPort + "/"}) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only the HTTPS connection needs the custom socket factory; the HTTP one keeps the
            // default.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
            }
            assertEquals(url, 200, connection.getResponseCode());
            final String page = CharStreams.toString(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            // Both markers must appear, which shows the 200 response is the UI's bootstrap page.
            assertTrue(url, page.contains("com.vaadin.addon.charts.Widgetset") && page.contains("\"theme\":\"hivemq\""));
        }
    }

    /**
     * Port 0 makes the system pick a free port; closing the socket releases it for the server to
     * bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
