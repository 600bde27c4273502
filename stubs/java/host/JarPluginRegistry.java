/* Stand-in for the broker host's plugin loader: the plugins are the jars in the "plugins" folder of the broker's home folder when the host starts, named by their manifests. */
package host;

import app.plugin.Plugin;
import app.plugin.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarPluginRegistry implements PluginRegistry {

    private static final Logger log = LoggerFactory.getLogger(JarPluginRegistry.class);

    private final Set<Plugin> plugins = new LinkedHashSet<>();

    public JarPluginRegistry(final File pluginFolder) {
        final File[] jars = pluginFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (final File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                final Manifest manifest = jarFile.getManifest();
                final Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
                final String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                plugins.add(new Plugin(title != null ? title : jar.getName().replaceFirst("\\.jar$", ""),
                        attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR),
                        attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION)));
            } catch (final IOException e) {
                log.warn("Not loading plugin {}: {}", jar, e.getMessage());
            }
        }
    }

    @Override
    public Set<Plugin> getPlugins() {
        return Collections.unmodifiableSet(plugins);
    }
}
