package pagination;

import com.vaadin.ui.Button;

import widgets.ClientListModel;

/**
 * Moves forward one page, clamping the offset so the final view is a page-size window ending at
 * the last item.
 */
public class NextPageClickListener implements Button.ClickListener {

    private final ClientListModel pager;

    public NextPageClickListener(final ClientListModel pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        int currentOffset = pager.getOffset();
        int pageSize = pager.getPageSize();
        final Button previousPageButton = pager.getPreviousButton();
        final Integer totalItemCount = pager.getItemCount();
        boolean selectionMode = pager.isSelectionMode();
        final int lastPage = pager.getLastPage();


        //check we are not going to have half a page
        boolean endExceed = currentOffset >= (totalItemCount - pageSize);
        // If the enter the end set offset to total item count - page size so we
        // get a full page
        int newOffset = endExceed ? (totalItemCount - pageSize) : currentOffset + pageSize;
        // set endExceed to true so it knows it's the last page
        endExceed = newOffset >= (totalItemCount - pageSize);
        int currentPageNumber = endExceed ? lastPage : (newOffset / pageSize) + 1;

        // unselect the last page

        pager.clearSelection();

        // Clamped so the shown range never passes the item count.
        int toIndex = ((newOffset + pageSize) > totalItemCount) ? totalItemCount : newOffset + pageSize;
        pager.showItems(newOffset + 1, toIndex, totalItemCount, currentPageNumber);

        // store the new offset
        pager.setOffset(newOffset);

        pager.setSelectionMode(false);

        // if not already enabled, set enabled on previous button
        if (!previousPageButton.isEnabled()) {
            previousPageButton.setEnabled(true);
        }

        // if we are now on last page disable next button
        if (endExceed) {
            pager.getNextButton().setEnabled(false);

            // show last page has selected colour
            pager.getLastPageButton().addStyleName("selected");
            // A short last page shows only the remainder, e.g. 25 % 10 = 5 rows. An exact multiple
            // shows a full page.
            pager.getTable().setPageLength(totalItemCount % pageSize > 0 ? totalItemCount % pageSize : pageSize);

        } else if (selectionMode) {
            // refresh page buttons and put selected on next button
            pager.refreshPageButtons();
            // Page buttons are looked up by page number used as the list index.
            pager.getPageButtons().get(currentPageNumber).addStyleName("selected");
        }

        if (!selectionMode && !endExceed) {
            pager.refreshPageButtons();
            pager.updateSelection(currentPageNumber);
        }
    }
}
