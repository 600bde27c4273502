/*
 * Moves the pager to page one. It sets the offset to 0, shows items 1 to pageSize, enables the
 * next button, disables the previous button and marks the first-page button as selected.
 */
package pagination;

import com.vaadin.ui.Button;

import widgets.ClientListModel;

public class FirstPageClickListener implements Button.ClickListener {
    private final ClientListModel pager;

    public FirstPageClickListener(final ClientListModel pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        int pageSize = pager.getPageSize();
        final Integer totalItemCount = pager.getItemCount();
        // Selection mode is read before setSelectionMode(false) resets it, so updateSelection(1)
        // runs only if the mode was off before the click.
        boolean selectionMode = pager.isSelectionMode();

        // set currentOffset to be 0
        pager.setOffset(0);

        pager.showItems(1, pageSize, totalItemCount, 1);
        // turn selection mode off
        pager.setSelectionMode(false);

        // enabled nextPageButton
        pager.getNextButton().setEnabled(true);

        // disable previousPageButton
        pager.getPreviousButton().setEnabled(false);

        // The selection is cleared before the first-page button gets its selected style, and the
        // page buttons are then refreshed.
        pager.clearSelection();


        pager.getFirstPageButton().addStyleName("selected");
        pager.refreshPageButtons();
        if (!selectionMode) {
            pager.updateSelection(1);
        }
    }
}
