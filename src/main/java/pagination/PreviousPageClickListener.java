package pagination;

import com.vaadin.ui.Button;

import widgets.ClientListModel;

/**
 * Steps back one page, snapping to offset 0 near the start.
 */
public class PreviousPageClickListener implements Button.ClickListener {

    private final ClientListModel pager;

    public PreviousPageClickListener(final ClientListModel pager) {
        this.pager = pager;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        int currentOffset = pager.getOffset();
        int pageSize = pager.getPageSize();
        boolean selectionMode = pager.isSelectionMode();


        // check if going back reaches the first page
        boolean startExceed = currentOffset <= pageSize;

        // set back the offset, ternary is if we enter the start set it to 0
        // so we get a full page
        int newOffset = startExceed ? 0 : currentOffset - pageSize;
        // set the current page count depending on if its at the start or not
        int currentPageNumber = startExceed ? 1 : (newOffset / pageSize) + 1;

        // unselect the last page by clearing selection
        pager.clearSelection();
        // set back all the labels
        pager.setOffset(newOffset);
        // The end index is not clamped to the item count.
        pager.showItems(newOffset + 1, newOffset + pageSize, pager.getItemCount(), currentPageNumber);

        // if selection mode is on set it back to being off because they've
        // used a button rather than a select
        pager.setSelectionMode(false);

        pager.refreshPageButtons();

        // always enable the nextPageButton
        pager.getNextButton().setEnabled(true);

        // if the start is exceeding then disable the previous button and
        // highlight the first button
        if (startExceed) {
            // On the first page, there is nothing to go back to.
            pager.getPreviousButton().setEnabled(false);

            // as we can't page back highlight first page button
            pager.getFirstPageButton().addStyleName("selected");
        }

        // don't want to highlight last button wasn't due to a select
        if (!selectionMode && !startExceed) {
            // selectionMode was read before being switched off above. Both branches skip page 1,
            // which gets the first-page highlight instead.
            pager.updateSelection(currentPageNumber);
        } else if (selectionMode && !startExceed) {
            // was a select so want to highlight the page button
            pager.getPageButtons().get(currentPageNumber).addStyleName("selected");
        }
    }
}
