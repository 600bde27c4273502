/*
 * Sorts a client table when a column header is clicked, ignoring clicks that come too soon after
 * the last accepted one. Clicking the current sort column flips the direction, and any other
 * column starts ascending. The column and order are stored here and in the model, and then the
 * table is sorted.
 */
package app.ui.clients;

import app.persistence.SortOrder;

import com.vaadin.ui.Table;

import widgets.ClientTable;
import widgets.ClientListModel;

public class HeaderSortListener implements Table.HeaderClickListener {

    private static final int MIN_CLICK_INTERVAL_MS = 500;
    /**
     * Starts at construction time, so a header click within 500 ms of creating the listener is
     * ignored too.
     */
    private long lastClickTime = System.currentTimeMillis();
    private final ClientTable dataSource;
    private String sortColumn;
    private SortOrder sortOrder;

    private final ClientListModel viewModel;


    public HeaderSortListener(ClientTable dataSource, ClientListModel viewModel, SortOrder sortOrder, String sortColumn) {
        super();
        this.dataSource = dataSource;
        this.viewModel = viewModel;
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
    }

    @Override
    public void headerClick(Table.HeaderClickEvent event) {

        // Only accepted clicks move lastClickTime. For example, with the last accepted click at 0
        // ms, a click at 300 is dropped and a click at 600 is accepted.
        if (System.currentTimeMillis() - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            //a click following the previous one too closely is ignored.
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        // The new direction is the opposite of what the table itself reports, not of the stored
        // sortOrder.
        if (sortColumn != null && event.getPropertyId().toString().equals(sortColumn)) {
            // Same column clicked -> Change sort order
            sortOrder = ((Table) event.getSource()).isSortAscending() ? SortOrder.DESCENDING : SortOrder.ASCENDING;
        } else {
            // Different column clicked -> Sort by that column and set default sort order
            sortColumn = event.getPropertyId().toString();
            sortOrder = SortOrder.ASCENDING;
        }

        viewModel.setSortColumn(sortColumn);
        viewModel.setSortOrder(sortOrder);
        viewModel.setSortEnabled(true);

        dataSource.sort(new Object[]{event.getPropertyId()}, new boolean[]{sortOrder.equals(SortOrder.ASCENDING)});
    }


}
