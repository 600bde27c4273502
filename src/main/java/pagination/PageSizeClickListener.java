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
        // The caption must be a plain integer, or parseInt throws NumberFormatException.
        final int newPageSize = Integer.parseInt(event.getButton().getCaption());
        final int currentPageSize = pager.getPageSize();
        final int lastPage = pager.getLastPage();
        final int totalItemCount = pager.getItemCount();

        // unselect
        pager.clearSelection();
        // set new selection
        pager.updateSelection(newPageSize);

        // Example: current size 10 and caption 3 give offset 10 * 3 - 10 = 20.
        final int newOffset = currentPageSize * newPageSize - currentPageSize;
        pager.setOffset(newOffset);

        pager.showItems(newOffset + 1, newOffset + currentPageSize, totalItemCount, newPageSize);
        pager.setSelectionMode(false);
        // The page length keeps the current page size, not the caption value.
        pager.getTable().setPageLength(currentPageSize);

        // update page info
        pager.setPageInfo(pageNumber, lastPage);
    }
}
