/*
 * An abstract chart base class that applies a style name (default "hmq-chart") and a chart type
 * (default from ChartType.getDefault()), then fills a number format and three colour lists for
 * subclasses to use. The colour lists have seven entries each, matched by index: one solid colour,
 * its half-transparent version and a light background tint.
 */
package webui.charts;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.style.Color;
import com.vaadin.addon.charts.model.style.SolidColor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseChart extends Chart implements ClientSessionInfoLayout {

    /**
     * Set in initialize() from NumberFormat.getInstance(), so it uses the JVM's default locale.
     */
    protected NumberFormat numberFormat;
    protected List<Color> colors;
    protected List<Color> alphaColors;
    protected List<Color> backgroundColors;

    public BaseChart() {
        this(ChartType.getDefault(), "hmq-chart");
    }

    public BaseChart(ChartType type) {
        this(type, "hmq-chart");
    }

    public BaseChart(String styleName) {
        this(ChartType.getDefault(), styleName);
    }


    /**
     * Every other constructor chains here. initialize() runs after super(type) and setStyleName,
     * so the fields are filled before any subclass constructor body runs.
     */
    public BaseChart(ChartType type, String styleName) {
        super(type);
        setStyleName(styleName);
        initialize();
    }

    private void initialize(){
        numberFormat = NumberFormat.getInstance();

        // Seven solid colours. Index i here matches index i in alphaColors and backgroundColors.
        colors = new ArrayList<>();
        colors.add(new SolidColor(21, 41, 142));
        colors.add(new SolidColor(50, 102, 59));
        colors.add(new SolidColor(193, 57, 48));
        colors.add(new SolidColor(242, 149, 67));
        colors.add(new SolidColor(96, 72, 157));
        colors.add(new SolidColor(173, 96, 136));
        colors.add(new SolidColor(112, 74, 45));

        backgroundColors = new ArrayList<>();
        backgroundColors.add(new SolidColor(225, 227, 241));
        backgroundColors.add(new SolidColor(226, 234, 226));
        backgroundColors.add(new SolidColor(246, 231, 225));
        backgroundColors.add(new SolidColor(253, 242, 230));
        // The fifth tint is the fifth solid colour at 0.1 alpha, not a fixed light RGB value like
        // the other six.
        backgroundColors.add(new SolidColor(96, 72, 157, 0.1));
        backgroundColors.add(new SolidColor(241, 229, 234));
        backgroundColors.add(new SolidColor(237, 230, 225));

        // Same RGB as colors at each index, at 0.5 alpha. For example, (21, 41, 142) becomes (21,
        // 41, 142, 0.5).
        alphaColors = new ArrayList<>();
        alphaColors.add(new SolidColor(21, 41, 142, 0.5));
        alphaColors.add(new SolidColor(50, 102, 59, 0.5));
        alphaColors.add(new SolidColor(193, 57, 48, 0.5));
        alphaColors.add(new SolidColor(242, 149, 67, 0.5));
        alphaColors.add(new SolidColor(96, 72, 157, 0.5));
        alphaColors.add(new SolidColor(173, 96, 136, 0.5));
        alphaColors.add(new SolidColor(112, 74, 45, 0.5));
    }
}
