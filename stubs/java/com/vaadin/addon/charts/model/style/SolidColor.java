// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model.style;

public class SolidColor implements Color {

    private final String value;

    public SolidColor(int red, int green, int blue) {
        value = "rgb(" + red + "," + green + "," + blue + ")";
    }

    public SolidColor(int red, int green, int blue, double alpha) {
        value = "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }

    @Override
    public String toString() {
        return value;
    }
}
