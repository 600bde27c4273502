/*
 * Handles a click on a numbered button whose caption is a page number. It clears and sets the
 * selection for that page, then computes that page's offset and shows its item range. It also
 * resets selection mode and sets the table to a full page length.
 */
package pagination;

import com.vaadin.ui.Button;

import widgets.ClientListModel;

public class PageSizeClickListener implements Button.ClickListener {

    private final int pageNumber;
    private final ClientListModel pager;

    public PageSizeClickListener(final int pageNumber, final ClientListModel pager) {
        this.pageNumber = pageNumber;
        this.pager = pager;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The caption must be an integer string, or parseInt throws NumberFormatException.
        final int clickedPage = Integer.parseInt(event.getButton().getCaption());
        final int pageSize = pager.getPageSize();
        final int lastPage = pager.getLastPage();
        final int totalItemCount = pager.getItemCount();

        // unselect
        pager.clearSelection();
        // set new selection
        pager.updateSelection(clickedPage);

        // Offset of the first item on the clicked page. For example, page 3 with pageSize 10 gives
        // offset 20, and showItems then displays items 21 to 30.
        final int newOffset = pageSize * clickedPage - pageSize;
        pager.setOffset(newOffset);

        pager.showItems(newOffset + 1, newOffset + pageSize, totalItemCount, clickedPage);
        pager.setSelectionMode(false);
        // The table is always set to a full page length here, even when the clicked page holds
        // fewer items.
        pager.getTable().setPageLength(pageSize);

        // update page info
        pager.setPageInfo(pageNumber, lastPage);
    }
}
