/* Stand-in for the broker host: hands the session attribute store to plugins, and the "attribute" command that sets and reads the session attributes of a client through it. */
package host;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.hivemq.spi.services.AsyncSessionAttributeStore;
import com.hivemq.spi.services.PluginExecutorService;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import session.PluginSessionAttributeStore;

public class AttributeCommands {

    /**
     * The plugin executor and the session attribute store the broker hands to plugins.
     */
    public static class Services extends AbstractModule {
        @Override
        protected void configure() {
            bind(PluginExecutorService.class).to(HostPluginExecutor.class);
            bind(AsyncSessionAttributeStore.class).to(PluginSessionAttributeStore.class);
        }
    }

    /**
     * attribute put CLIENT_ID KEY VALUE | get CLIENT_ID KEY | all CLIENT_ID | remove CLIENT_ID KEY | clear CLIENT_ID
     */
    public static void register(final Map<String, CommandShell.Command> commands, final Injector injector) {
        commands.put("attribute", args -> {
            final AsyncSessionAttributeStore store = injector.getInstance(AsyncSessionAttributeStore.class);
            final String clientId = args.get(1);
            switch (args.get(0)) {
                case "put":
                    get(store.putAsString(clientId, args.get(2), String.join(" ", args.subList(3, args.size()))));
                    return "set " + args.get(2) + " of " + clientId;
                case "get":
                    return get(store.getAsString(clientId, args.get(2))).or("no attribute " + args.get(2));
                case "all":
                    final Optional<ImmutableMap<String, byte[]>> all = get(store.getAll(clientId));
                    if (!all.isPresent()) {
                        return "no attributes";
                    }
                    final Map<String, String> values = new TreeMap<>();
                    all.get().forEach((key, value) -> values.put(key, new String(value, StandardCharsets.UTF_8)));
                    return values.toString();
                case "remove":
                    final Optional<byte[]> removed = get(store.remove(clientId, args.get(2)));
                    return removed.isPresent() ? "removed " + args.get(2) + "=" + new String(removed.get(), StandardCharsets.UTF_8) : "no attribute " + args.get(2);
                case "clear":
                    get(store.clear(clientId));
                    return "cleared the attributes of " + clientId;
                default:
                    return "usage: attribute put|get|all|remove|clear CLIENT_ID [KEY [VALUE]]";
            }
        });
    }

    /**
     * The future's value; a failure is thrown as its cause.
     */
    private static <T> T get(final ListenableFuture<T> future) throws Exception {
        try {
            return future.get();
        } catch (final ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
