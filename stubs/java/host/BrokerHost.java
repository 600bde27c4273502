/* Stand-in for the broker host, the program that loads this web interface: it binds the SPI services, starts the project and plays the broker's network side through plain text commands on standard input. */
package host;

import app.webinterface.WebInterfaceLauncher;

import com.google.inject.Injector;

import config.ClusterEnabledCheck;
import config.ConfigReader;

import transport.ClusterRequestSender;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class BrokerHost {

    public static void main(final String[] args) throws Exception {
        final Injector injector = WebInterfaceLauncher.start(new HostModule(new ConfigReader()));
        if (injector.getInstance(ClusterEnabledCheck.class).isClusterEnabled()) {
            final ClusterRequestSender sender = injector.getInstance(ClusterRequestSender.class);
            injector.getInstance(BrokerMetrics.class).clusterNodes(() -> sender.getNodeIds().size());
        }
        new CommandShell(injector).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }
}
