// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

/** What the x and the y axis share: labels and the shown range. */
public abstract class Axis extends Options {

    private final Labels labels = new Labels();

    public Labels getLabels() {
        return labels;
    }

    public Number getMin() {
        return (Number) get("min");
    }

    public Number getMax() {
        return (Number) get("max");
    }
}
