/*
 * Shows clients in a five-column table and places a one-row table of filter inputs at index 1 of
 * the given layout. The constructor builds everything at once. Header clicks go to a single
 * HeaderSortListener, rows are colored by their Connected cell, and the filter row's columns copy
 * the main table's widths so they line up. Each filter input reports its changes through a
 * MapValueChangeListener that shares the filters map and the ClientListModel. resetFilters clears
 * the map and sets every input back to its default in the filter table at layout index 1.
 */
package widgets;

import app.persistence.SortOrder;

import app.ui.clients.HeaderSortListener;
import app.ui.clients.MapValueChangeListener;

import com.vaadin.data.Item;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientTable extends Table {
    /**
     * If the model's content view has no UI yet, buildTable stops after adding the style. The
     * table then has no columns and no filter row.
     */
    private final ClientListModel context;
    /**
     * The layout that holds the filter table at index 1. Both buildTable and resetFilters rely on
     * that position.
     */
    private final VerticalLayout container;

    private TextField clientIdFilter;
    private ComboBox cleanSessionFilter;
    private ComboBox connectedFilter;
    private TextField usernameFilter;
    private TextField ipAddressFilter;

    /**
     * Replaced each time createFilterTable runs. The filter fields above are recreated together
     * with it.
     */
    private Table filterTable;
    private List<Component> filterComponents;
    // All five filter listeners share this map keyed by column name, so each change carries the
    // full set of active filters.
    private final Map<String, Object> filters = new HashMap<>();

    public ClientTable(final ClientListModel context, final VerticalLayout container) {
        this.context = context;
        this.container = container;

        buildTable();
    }


    private void buildTable() {
        addStyleName("hmq-content-client-table");

        if (context.getContentView().getUI() == null) {
            return;
        }

        // Built-in sorting is off, so sorting happens only through the header click listener added
        // below.
        setSortEnabled(false);
        setWidth(100, Unit.PERCENTAGE);


        /* remove the existing header click listeners */
        for (HeaderClickListener hcl : (Collection<HeaderClickListener>) (Collection) getListeners(HeaderClickListener.class)) {
            removeHeaderClickListener(hcl);
        }

        /* column sorter */
        addHeaderClickListener(new HeaderSortListener(this, context, SortOrder.ASCENDING, ""));

        // add the columns and their appropriate width/percentage size etc.
        addColumns();

        // color the rows by connection state
        configureCellStyles();

        // A new filter table goes in at index 1 unless the component already there has class
        // exactly Table. A subclass such as ClientTable does not match. For example, with [header,
        // ClientTable] in the layout, index 1 is a ClientTable, so a filter table is inserted at 1
        // and the client table moves to 2.
        if (container.getComponentCount() > 1) {
            Component c = container.getComponent(1);
            if (c == null || !c.getClass().equals(Table.class)) {
                Table filters = createFilterTable();
                container.addComponent(filters, 1);
            }
        } else {
            Table filters = createFilterTable();
            container.addComponent(filters, 1);
        }
    }

    private void configureCellStyles() {
        // row style: green when the client is connected, red otherwise
        setCellStyleGenerator(new Table.CellStyleGenerator() {

            @Override
            public String getStyle(final Table source, final Object itemId, final Object propertyId) {
                // A null propertyId means Vaadin is asking for the style of the whole row.
                // Individual cells get no style.
                if (propertyId == null) {
                    Object value = source.getItem(itemId).getItemProperty("Connected").getValue();
                    if (!(value instanceof Label)) {
                        return null;
                    } else {
                        // A Connected label with any text colors the row green, and an empty label
                        // colors it red. A value that is not a Label, such as null, gives no row
                        // style.
                        if (!((Label) value).getValue().isEmpty()) {
                            return "green";
                        } else {
                            return "red";
                        }
                    }
                } else {
                    return null;
                }
            }
        });
    }

    private void addColumns() {
        // ClientID defaults to an empty string, while the other columns default to null.
        addContainerProperty("ClientID", Link.class, "");
        addContainerProperty("Clean Session", Label.class, null);
        addContainerProperty("Connected", Label.class, null);
        addContainerProperty("Username", String.class, null);
        addContainerProperty("IP Address", String.class, null);

        // setup header column widths / expand ratios
        setColumnWidth("ClientID", 350);
        setColumnWidth("Clean Session", 150);
        setColumnWidth("Connected", 150);
        setColumnExpandRatio("Username", 1);
        setColumnExpandRatio("IP Address", 1);


        setColumnAlignment("ClientID", Align.LEFT);
        setColumnAlignment("Clean Session", Align.LEFT);
        setColumnAlignment("Connected", Align.LEFT);
        setColumnAlignment("Username", Align.LEFT);
        setColumnAlignment("IP Address", Align.LEFT);
    }

    private Table createFilterTable() {
        filterTable = new Table();
        filterComponents = new ArrayList<>();

        filterTable.addStyleName("hmq-filter-grid");
        filterTable.setSizeFull();

        clientIdFilter = new TextField();
        cleanSessionFilter = new ComboBox();
        connectedFilter = new ComboBox();
        usernameFilter = new TextField();
        ipAddressFilter = new TextField();

        configureFilters();
        bindFilterListeners();
        addFilterColumns();

        // A page length of 1 shows exactly the single filter row.
        filterTable.setPageLength(1);

        filterComponents.add(clientIdFilter);
        filterComponents.add(cleanSessionFilter);
        filterComponents.add(connectedFilter);
        filterComponents.add(usernameFilter);
        filterComponents.add(ipAddressFilter);

        return filterTable;
    }

    private void addFilterColumns() {
        filterTable.addContainerProperty("ClientID", TextField.class, null);
        filterTable.addContainerProperty("Clean Session", ComboBox.class, null);
        filterTable.addContainerProperty("Connected", ComboBox.class, null);
        filterTable.addContainerProperty("Username", TextField.class, null);
        filterTable.addContainerProperty("IP Address", TextField.class, null);

        // setup header column widths / expand ratios
        filterTable.setColumnWidth("ClientID", 350);
        filterTable.setColumnWidth("Clean Session", 150);
        filterTable.setColumnWidth("Connected", 150);

        filterTable.setColumnExpandRatio("Username", 1);
        filterTable.setColumnExpandRatio("IP Address", 1);

        filterTable.setColumnAlignment("ClientID", Align.CENTER);
        filterTable.setColumnAlignment("Clean Session", Align.CENTER);
        filterTable.setColumnAlignment("Connected", Align.CENTER);
        filterTable.setColumnAlignment("Username", Align.CENTER);
        filterTable.setColumnAlignment("IP Address", Align.CENTER);

        // add the filters in a row
        filterTable.addItem(new Object[]{clientIdFilter, cleanSessionFilter, connectedFilter, usernameFilter, ipAddressFilter}, 0);
    }

    public void resetFilters() {
        // Setting a text field's value sends no text change, so its old text leaves the map here.
        filters.clear();
        // Assumes the component at layout index 1 is the filter table that buildTable inserted.
        Item defaultFilterItem = ((Table) container.getComponent(1)).getItem(0);

        ((TextField) defaultFilterItem.getItemProperty("ClientID").getValue()).setValue("");
        ((ComboBox) defaultFilterItem.getItemProperty("Clean Session").getValue()).setValue("All");
        ((ComboBox) defaultFilterItem.getItemProperty("Connected").getValue()).setValue("All");
        ((TextField) defaultFilterItem.getItemProperty("Username").getValue()).setValue("");
        ((TextField) defaultFilterItem.getItemProperty("IP Address").getValue()).setValue("");
    }

    private void bindFilterListeners() {
        // Text fields report through text change events while the user types. The combo boxes
        // report through value change events when a choice is made.
        clientIdFilter.addTextChangeListener(new MapValueChangeListener("ClientID", filters, context));
        cleanSessionFilter.addValueChangeListener(new MapValueChangeListener("Clean Session", filters, context));
        connectedFilter.addValueChangeListener(new MapValueChangeListener("Connected", filters, context));
        usernameFilter.addTextChangeListener(new MapValueChangeListener("Username", filters, context));
        ipAddressFilter.addTextChangeListener(new MapValueChangeListener("IP Address", filters, context));
    }

    private void configureFilters() {
        clientIdFilter.setImmediate(true);
        // In LAZY mode a text change is sent only after typing pauses for the 250 ms timeout, so
        // each keystroke does not produce its own event.
        clientIdFilter.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        clientIdFilter.setTextChangeTimeout(250);
        clientIdFilter.addStyleName("col1");

        // With null selection and typing both disabled, the value stays one of All, Yes or No.
        cleanSessionFilter.addItems("All", "Yes", "No");
        cleanSessionFilter.setValue("All");
        cleanSessionFilter.setImmediate(true);
        cleanSessionFilter.setNullSelectionAllowed(false);
        cleanSessionFilter.setTextInputAllowed(false);
        cleanSessionFilter.addStyleName("col2");

        connectedFilter.addItems("All", "Yes", "No");
        connectedFilter.setValue("All");
        connectedFilter.setImmediate(true);
        connectedFilter.setNullSelectionAllowed(false);
        connectedFilter.setTextInputAllowed(false);
        connectedFilter.addStyleName("col3");

        usernameFilter.setImmediate(true);
        usernameFilter.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        usernameFilter.setTextChangeTimeout(250);
        usernameFilter.addStyleName("col4");

        ipAddressFilter.setImmediate(true);
        ipAddressFilter.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
        ipAddressFilter.setTextChangeTimeout(250);
        ipAddressFilter.addStyleName("col5");
    }

    public TextField getUsernameFilter() {
        return usernameFilter;
    }

    public TextField getIpAddressFilter() {
        return ipAddressFilter;
    }
}
