package storage;

import java.util.Map;

/**
 * A map with a name, sent between cluster nodes by NamedMapSerializer.
 */
public class NamedMap {

    private final String name;
    private final Map<?, ?> map;

    public NamedMap(final String name, final Map<?, ?> map) {
        this.name = name;
        this.map = map;
    }

    public String getName() {
        return name;
    }

    public Map<?, ?> getMap() {
        return map;
    }
}
