// Stand-in for the Vaadin Charts add-on (a renderer, not served by any registry): keeps what the code sets and reads, draws nothing.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

public class Legend extends Options {

    private final LegendNavigation navigation = new LegendNavigation();

    public LegendNavigation getNavigation() {
        return navigation;
    }

    public void setEnabled(Boolean enabled) {
        set("enabled", enabled);
    }

    public void setAlign(HorizontalAlign align) {
        set("align", align);
    }

    public void setVerticalAlign(VerticalAlign verticalAlign) {
        set("verticalAlign", verticalAlign);
    }

    public void setLayout(LayoutDirection layout) {
        set("layout", layout);
    }

    public void setItemStyle(Style itemStyle) {
        set("itemStyle", itemStyle);
    }

    public void setLineHeight(Number lineHeight) {
        set("lineHeight", lineHeight);
    }

    public void setItemDistance(Number itemDistance) {
        set("itemDistance", itemDistance);
    }

    public void setItemMarginBottom(Number itemMarginBottom) {
        set("itemMarginBottom", itemMarginBottom);
    }

    public void setSymbolPadding(Number symbolPadding) {
        set("symbolPadding", symbolPadding);
    }

    public void setSymbolHeight(Number symbolHeight) {
        set("symbolHeight", symbolHeight);
    }

    public void setSymbolWidth(Number symbolWidth) {
        set("symbolWidth", symbolWidth);
    }

    public void setX(Number x) {
        set("x", x);
    }

    public void setY(Number y) {
        set("y", y);
    }
}
