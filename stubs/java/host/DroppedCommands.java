/* Stand-in for the broker host: the broker drops messages; "drop <clientId> <reason> <size> [group=<name>] [qos=<n>]" reports one dropped message into the project's drop store. */
package host;

import com.google.inject.Injector;

import dropped.ApplicationServiceProvider;

import snapshot.DropReason;

import java.util.Arrays;
import java.util.Map;

public class DroppedCommands {

    public static void register(final Map<String, CommandShell.Command> commands, final Injector injector) {
        commands.put("drop", args -> {
            if (args.size() < 3 || args.get(0).contains("=") || args.get(1).contains("=") || args.get(2).contains("=")) {
                return "usage: drop <clientId> <reason> <size> [group=<name>] [qos=<n>], reasons: " + Arrays.toString(DropReason.values());
            }
            final Map<String, String> options = CommandShell.options(args);
            final DropReason reason = DropReason.valueOf(args.get(1).toUpperCase());
            final int qos = Integer.parseInt(options.getOrDefault("qos", "0"));
            injector.getInstance(ApplicationServiceProvider.class).getApplicationService()
                    .messageDropped(args.get(0), options.get("group"), reason, Long.parseLong(args.get(2)), qos);
            return "dropped " + reason + " for " + args.get(0);
        });
    }
}
