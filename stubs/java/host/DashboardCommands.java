/* Stand-in for the broker host: the commands that make messages flow through the broker's metrics. */
package host;

import com.google.inject.Injector;

import java.util.Map;

public class DashboardCommands {

    public static void register(final Map<String, CommandShell.Command> commands, final Injector injector) {
        final BrokerMetrics metrics = injector.getInstance(BrokerMetrics.class);
        // publish <clientId> <topic> [count]
        commands.put("publish", args -> {
            if (args.size() < 2) {
                return "usage: publish <clientId> <topic> [count]";
            }
            final int count = args.size() > 2 ? Integer.parseInt(args.get(2)) : 1;
            metrics.published(args.get(1), count);
            return args.get(0) + " published " + count + " message(s) to " + args.get(1);
        });
    }
}
