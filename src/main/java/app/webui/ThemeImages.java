/*
 * Holds shared Vaadin ThemeResource handles for the images the web interface shows, plus the
 * documentation address as a plain String. Each resource is built once when the class initializes
 * and is then reused by every caller.
 */
package app.webui;

import com.vaadin.server.ThemeResource;

public class ThemeImages {

    /** Top Menu Logo **/
    public final static ThemeResource topMenuLogoResource = new ThemeResource("../hivemq/images/topMenuLogo.png");

    /** Black Logo Version **/
    public final static ThemeResource blackLogoResource = new ThemeResource("../hivemq/images/logo_black.png");

    /** Account Icon **/
    public final static ThemeResource accountIconResource = new ThemeResource("../hivemq/images/account_40x40.png");

    /**
     * The paths start with ../, so Vaadin resolves them from the active theme's folder up one
     * level into a sibling theme's images directory. A missing file only shows up when the image
     * loads in the browser, not at startup.
     */
    public final static ThemeResource sharedSubscriptionsResource = new ThemeResource("../hivemq/images/shared_subscriptions.gif");

    public final static ThemeResource subscriptionIconResource = new ThemeResource("../hivemq/images/icon_subscription_96.png");

    public final static ThemeResource sharedSubscriptionIconResource = new ThemeResource("../hivemq/images/icon_shared_subscription.png");

    public final static ThemeResource sealImageResource = new ThemeResource("../hivemq/images/seal_40x53.png");

    /** Menu Entries **/
    public final static ThemeResource licenseMenuResource = new ThemeResource("../hivemq/images/license-menu.png");
    public final static ThemeResource clientsMenuResource = new ThemeResource("../hivemq/images/clients-menu.png");
    public final static ThemeResource traceMenuResource = new ThemeResource("../hivemq/images/trace-menu.png");

    /** Documentation Link **/
    public final static String docsUrl = "https://www.examplebroker.example/docs/web-ui/latest/";
}
