package widgets;

import com.vaadin.ui.Table;

/**
 * The table of installed plugins, one row per plugin with its name, author and version.
 */
public class PluginTable extends Table {

    public PluginTable() {
        addContainerProperty("Name", String.class, null);
        addContainerProperty("Author", String.class, null);
        addContainerProperty("Version", String.class, null);
        setStyleName("hmq-content-plugin-table");
        setWidth(100, Unit.PERCENTAGE);
    }
}
