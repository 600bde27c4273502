package app.plugin;

import java.util.Set;

/**
 * The plugins the broker has loaded, handed in by the broker.
 */
public interface PluginRegistry {

    Set<Plugin> getPlugins();
}
