/*
 * Jumps to the final page, unless the last-page button already carries the selected style.
 */
package pagination;

import com.vaadin.ui.Button;

import widgets.ClientListModel;

public class LastPageClickListener implements Button.ClickListener {

    private final ClientListModel pager;

    public LastPageClickListener(final ClientListModel pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        int pageSize = pager.getPageSize();
        final Button lastPageButton = pager.getLastPageButton();
        final Integer totalItemCount = pager.getItemCount();
        boolean selectionMode = pager.isSelectionMode();
        final int lastPage = pager.getLastPage();


        // getStyleName returns the whole style string, so this contains check is a substring
        // match.
        if (lastPageButton.getStyleName().contains("selected")) {
            return;
        }

        int newOffset;
        // The offset is the start of the partial last page, or one full page back when the count
        // divides evenly. For example, 23 items with pageSize 10 give 23 % 10 = 3 and offset 20,
        // showing rows 21 to 23; 30 items give offset 30 - 10 = 20.
        if (totalItemCount % pageSize > 0) {
            newOffset = totalItemCount - (totalItemCount % pageSize);
        } else {
            newOffset = totalItemCount - pageSize;
        }

        // With 23 items and pageSize 10, 20 + 10 >= 23, so toIndex is 23.
        int toIndex = (newOffset + pageSize >= totalItemCount) ? totalItemCount : pageSize;

        pager.showItems(newOffset + 1, toIndex, totalItemCount, lastPage);
        pager.setOffset(newOffset);

        // set selection mode off
        pager.setSelectionMode(false);

        // enable previous button
        pager.getPreviousButton().setEnabled(true);

        // on last page so make sure next button is disabled
        pager.getNextButton().setEnabled(false);

        pager.clearSelection();

        // show last page has selected colour
        lastPageButton.addStyleName("selected");

        // The table height matches the rows on the last page: 23 items with pageSize 10 gives 3
        // rows, and 30 items gives 10.
        pager.getTable().setPageLength(totalItemCount % pageSize > 0 ? totalItemCount % pageSize : pageSize);

        // Uses the selection mode captured before it was reset; the page buttons are only updated
        // when the mode was off.
        if (!selectionMode) {
            pager.updateSelection(lastPage);
        }
    }
}
