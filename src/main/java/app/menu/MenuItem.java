package app.menu;

import com.google.common.base.Preconditions;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.server.Resource;

import app.view.ViewPage;

/**
 * A menu item.
 */
public class MenuItem {

    /**
     * Null for hidden items, which have no menu entry.
     */
    private final Resource icon;
    private final String title;
    /**
     * Used as the navigator view name and matched exactly and case-sensitively by MenuRegistry.
     */
    private final String urlParameter;
    private final Class<? extends ViewPage> viewClass;
    private final String id;

    /**
     * Creates the immutable menu item
     * @param icon the icon
     * @param title the title of the item
     * @param urlParameter the URL parameter of the item
     * @param viewClass the view class
     * @param id the id
     */
    public MenuItem(Resource icon, String title, String urlParameter, Class<? extends ViewPage> viewClass, @Nullable String id) {

        // Icon and id are not checked; hidden items pass a null icon, and several items pass a
        // null id.
        Preconditions.checkNotNull(title, "A title must not be null");
        Preconditions.checkNotNull(urlParameter, "A urlParameter must not be null");
        Preconditions.checkNotNull(viewClass, "A viewClass must not be null");

        this.icon = icon;
        this.title = title;
        this.urlParameter = urlParameter;
        this.viewClass = viewClass;
        this.id = id;
    }

    public Resource getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public Class<? extends ViewPage> getViewClass() {
        return viewClass;
    }

    /**
     * May return null, since the id is optional.
     */
    public String getId() {
        return id;
    }
}
