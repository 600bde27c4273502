package widgets;

import com.vaadin.ui.Image;

import app.webui.ThemeImages;

/**
 * The logo of the theme, with the given style name.
 */
public class LogoImage extends Image {

    public LogoImage(final String styleName) {
        super(null, ThemeImages.topMenuLogoResource);
        setStyleName(styleName);
    }
}
