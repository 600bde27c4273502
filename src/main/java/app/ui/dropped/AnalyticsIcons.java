package app.ui.dropped;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

/**
 * The icon of the "Analytics" menu.
 */
public class AnalyticsIcons {

    public static final Resource ICON = FontAwesome.PIE_CHART;
}
