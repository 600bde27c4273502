/*
 * Immutable holder of a loaded plugin's name, author and version; the constructor sets all three
 * once and the getters only read them.
 */
package app.plugin;

/**
 * A plugin the broker has loaded.
 */
public class Plugin {

    private final String name;
    private final String author;
    private final String version;

    public Plugin(final String name, final String author, final String version) {
        this.name = name;
        this.author = author;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getVersion() {
        return version;
    }
}
