// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Keeps every option that is set, by name, so that it can be read back. */
public abstract class Options implements Serializable {

    private final Map<String, Object> values = new HashMap<>();

    protected void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }
}
