package pagination;

import com.vaadin.ui.Button;

import widgets.ClientListModel;

public class PageNumberClickListener implements Button.ClickListener {

    private final int pageNumber;
    private final ClientListModel pager;

    public PageNumberClickListener(final int pageNumber, final ClientListModel pager) {
        this.pageNumber = pageNumber;
        this.pager = pager;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // get pageSize items per page multiple by the clicked page to get the
        // new offset
        final int pageSize = pager.getPageSize();
        // Page numbers start at 1: page 3 with size 10 gives offset 20, showing items 21 to 30.
        int newOffset = pageSize * pageNumber - pageSize;
        final int totalItemCount = pager.getItemCount();
        final int lastPage = pager.getLastPage();

        // set currentOffset to the newly calculated offset
        pager.setOffset(newOffset);

        // start index is updated with the offset
        pager.showItems(newOffset + 1, newOffset + pageSize, totalItemCount, pageNumber);

        pager.setSelectionMode(false);

        // reset for unselect of all pages
        pager.clearSelection();

        // set page number in top
        pager.setPageInfo(pageNumber, lastPage);

        // add style name to the clicked one
        event.getButton().addStyleName("selected");

        // Always a full page length, even when the clicked page holds fewer items.
        pager.getTable().setPageLength(pageSize);
    }
}
