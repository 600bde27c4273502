/*
 * Builds one immutable map of settings at construction by layering the defaults, then the optional
 * properties file, then every JVM system property, each later layer replacing the earlier one's
 * keys. The typed getters only parse from that map. For example, a key set to 1 by default, 2 in
 * the file and 3 with -D reads as 3.
 */
package config;

import com.google.common.collect.ImmutableMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads configuration values: {@link ConfigDefaults#DEFAULT_VALUES}, overridden by the properties
 * file named by the system property "config.file" (when set), overridden by -D system properties.
 */
@Singleton
public class ConfigReader {

    public static final String CONFIG_FILE_PROPERTY = "config.file";

    private final ImmutableMap<String, String> values;

    @Inject
    public ConfigReader() throws IOException {
        this(loadFile(System.getProperty(CONFIG_FILE_PROPERTY)));
    }

    public ConfigReader(final Map<String, String> overrides) {
        final Map<String, String> merged = new HashMap<>(ConfigDefaults.DEFAULT_VALUES);
        merged.putAll(overrides);
        // Copies all system properties, not only configuration keys, and unlike file values they
        // are not trimmed.
        for (final String key : System.getProperties().stringPropertyNames()) {
            merged.put(key, System.getProperty(key));
        }
        values = ImmutableMap.copyOf(merged);
    }

    private static Map<String, String> loadFile(final String fileName) throws IOException {
        final Properties properties = new Properties();
        if (fileName != null) {
            // If a file name is set and the file cannot be opened, the constructor fails with an
            // IOException.
            try (InputStream in = new FileInputStream(fileName)) {
                properties.load(in);
            }
        }
        final Map<String, String> map = new HashMap<>();
        for (final String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key).trim());
        }
        return map;
    }

    /** The value of the key, or null when it is not configured. */
    public String getString(final String key) {
        return values.get(key);
    }

    /**
     * Throws IllegalArgumentException for a missing key and NumberFormatException for text that is
     * not a number.
     */
    public int getInt(final String key) {
        return Integer.parseInt(required(key));
    }

    public long getLong(final String key) {
        return Long.parseLong(required(key));
    }

    /** False when the key is not configured. */
    public boolean getBoolean(final String key) {
        // Only the text true, in any letter case, gives true; a missing key or any other text
        // gives false.
        return Boolean.parseBoolean(values.get(key));
    }

    private String required(final String key) {
        final String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No configuration value for " + key);
        }
        return value;
    }
}
