/*
 * Writes one filter value into a map under a fixed key, both while text is typed and when a value
 * changes. Each time, the whole map goes to the model's setFilters, so other keys already in it
 * are sent along unchanged.
 */
package app.ui.clients;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;

import widgets.ClientListModel;

import java.util.Map;

public class MapValueChangeListener implements Property.ValueChangeListener, FieldEvents.TextChangeListener
{



    private final String key;
    private final Map<String, Object> map;
    private final ClientListModel callback;

    public MapValueChangeListener(String key, Map<String, Object> map, ClientListModel callback)
    {
        this.key = key;
        this.map = map;
        this.callback = callback;
    }


    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        // A text change event carries the text as currently typed, before the field's value
        // changes.
        map.put(key, event.getText());
        callback.setFilters(map);

    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // A cleared (null) value is kept as is; the query filters nothing on it.
        map.put(key, event.getProperty().getValue());
        callback.setFilters(map);
    }



}
