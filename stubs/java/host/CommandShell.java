/* Stand-in for the broker host: reads one plain text command a line ("help" lists them) and answers on standard output. */
package host;

import com.google.common.base.Splitter;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommandShell {

    /** One command; args are the words after its name. */
    public interface Command {
        String run(List<String> args) throws Exception;
    }

    private final Map<String, Command> commands = new TreeMap<>();

    public CommandShell(final Injector injector) {
        commands.put("help", args -> String.join(" ", commands.keySet()));
        // clients
        ClientCommands.register(commands, injector);
        // dashboard, licence, plugins
        DashboardCommands.register(commands, injector);
        // dropped messages
        DroppedCommands.register(commands, injector);
        // backend services
        AttributeCommands.register(commands, injector);
        DeliveryCommands.register(commands, injector);
    }

    public void run(final BufferedReader in, final PrintStream out) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.println(execute(line));
        }
    }

    /** Runs one command line and returns its answer. */
    public String execute(final String line) {
        final List<String> words = new ArrayList<>(Splitter.on(' ').omitEmptyStrings().trimResults().splitToList(line));
        if (words.isEmpty()) {
            return "";
        }
        final Command command = commands.get(words.remove(0));
        if (command == null) {
            return "unknown command, try: help";
        }
        try {
            return command.run(words);
        } catch (final Exception e) {
            return "error: " + e;
        }
    }

    /** The key=value words of a command, e.g. "user=bob clean=false". */
    public static Map<String, String> options(final List<String> args) {
        final Map<String, String> options = new HashMap<>();
        for (final String arg : args) {
            final int eq = arg.indexOf('=');
            if (eq > 0) {
                options.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        return options;
    }
}
