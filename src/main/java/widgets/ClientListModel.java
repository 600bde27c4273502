/*
 * Builds the clients view's client list and pages through it. createSnapshot runs writeSnapshot on
 * the web interface executor, which gathers rows from every cluster node or from this node's
 * session store and replaces the Xodus store named by STORE_NAME with them. updateTable reads that
 * store back through a ClientQuery built from the current filter and sort, and showResult takes
 * the resulting rows. showItems, refreshPageButtons and the navigation buttons then turn offset
 * and rows into the visible page. Until a snapshot exists the store is absent and nothing is read.
 */
package widgets;

import app.persistence.ClientConnection;
import app.persistence.ClientQuery;
import app.persistence.PersistenceConfig;
import app.persistence.SortOrder;
import app.web.CaptionItemSorter;
import app.web.UiUtils;
import app.webinterface.executor.WebinterfaceExecutor;

import async.AuthCallback;

import attributes.ClientRecord;

import channels.ChannelRegistry;

import cluster.session.ClientSessionInfoLayout;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import config.ClusterEnabledCheck;
import config.InstanceIdentity;

import io.netty.channel.Channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;

import org.joda.time.LocalDateTime;

import pagination.FirstPageClickListener;
import pagination.LastPageClickListener;
import pagination.NextPageClickListener;
import pagination.PageNumberClickListener;
import pagination.PageSizeClickListener;
import pagination.PreviousPageClickListener;

import startup.Loader;

import store.ClientSessionStore;

import util.ChannelAttributes;
import util.ChannelUtils;
import util.ExpiryCheck;

/**
 * The client list of the clients view. It takes snapshots of the client sessions into the store
 * that {@link PersistenceConfig} describes and shows the latest snapshot, filtered and sorted, one
 * page at a time in a {@link ClientTable}. The component itself is the pagination bar.
 */
public class ClientListModel extends HorizontalLayout {

    /**
     * Rows per page; also the table height when pagination is on, and the divisor in getLastPage
     * and refreshPageButtons.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Page number buttons shown around the current page.
     */
    private static final int PAGE_WINDOW = 5;
    /**
     * Holds one serialized ClientConnection per client id; WITHOUT_DUPLICATES keeps one value per
     * key, so a later put for the same id replaces the earlier one.
     */
    private static final String STORE_NAME = "client-snapshot";

    private final ClientSessionStore sessionStore;
    private final ChannelRegistry channelRegistry;
    private final InstanceIdentity instanceIdentity;
    private final Loader loader;
    private final PersistenceConfig persistenceConfig;
    private final ListeningExecutorService executor;
    private final ClusterEnabledCheck clusterCheck;
    /**
     * Resolved only when a snapshot is taken with the cluster on.
     */
    private final Provider<ClientSessionInfoLayout> clusterSessions;

    private final Button firstPageButton = new Button(FontAwesome.ANGLE_DOUBLE_LEFT);
    private final Button previousButton = new Button(FontAwesome.ANGLE_LEFT);
    private final Button nextButton = new Button(FontAwesome.ANGLE_RIGHT);
    private final Button lastPageButton = new Button(FontAwesome.ANGLE_DOUBLE_RIGHT);
    /**
     * Holds the numbered page buttons that refreshPageButtons rebuilds, between the previous and
     * next arrows.
     */
    private final HorizontalLayout pageButtonLayout = new HorizontalLayout();
    /**
     * Only the numbered buttons of the window; the first and last page buttons added outside it
     * are not in this list.
     */
    private final List<Button> pageButtons = new ArrayList<>();
    private final Label pageInfo = new Label();

    private Component view;
    private VerticalLayout container;
    private ClientTable table;
    private Button refreshButton;
    /**
     * Result of the last query; starts empty so the page math gives one page before any snapshot.
     */
    private List<ClientConnection> rows = Collections.emptyList();
    /**
     * Zero-based index of the first row of the current page; refreshPageButtons turns it into a
     * one-based page number.
     */
    private int offset;
    private boolean selectionMode;
    private boolean paginationEnabled = true;
    private String sortColumn = "ClientID";
    private SortOrder sortOrder = SortOrder.ASCENDING;
    private boolean sortEnabled;
    private boolean filterEnabled;
    /**
     * Replaced by a copy in setFilters, so later changes to the caller's map don't reach the
     * query.
     */
    private Map<String, Object> filters = new HashMap<>();
    /**
     * Written on the executor thread at the end of writeSnapshot and read from the UI side, hence
     * volatile; null until the first snapshot is written.
     */
    private volatile LocalDateTime snapshotTime;

    @Inject
    public ClientListModel(final ClientSessionStore sessionStore, final ChannelRegistry channelRegistry, final InstanceIdentity instanceIdentity,
                           final Loader loader, final PersistenceConfig persistenceConfig, @WebinterfaceExecutor final ListeningExecutorService executor,
                           final ClusterEnabledCheck clusterCheck, final Provider<ClientSessionInfoLayout> clusterSessions) {
        this.sessionStore = sessionStore;
        this.channelRegistry = channelRegistry;
        this.instanceIdentity = instanceIdentity;
        this.loader = loader;
        this.persistenceConfig = persistenceConfig;
        this.executor = executor;
        this.clusterCheck = clusterCheck;
        this.clusterSessions = clusterSessions;

        // The navigation buttons are wired once here, and their listeners call back into this
        // model.
        firstPageButton.addClickListener(new FirstPageClickListener(this));
        previousButton.addClickListener(new PreviousPageClickListener(this));
        nextButton.addClickListener(new NextPageClickListener(this));
        lastPageButton.addClickListener(new LastPageClickListener(this));
        addComponents(firstPageButton, previousButton, pageButtonLayout, nextButton, lastPageButton);
        // Styled here but not added to this bar; callers place it through getPageInfo.
        pageInfo.setStyleName("hmq-pagination-info");
    }

    /**
     * Takes a new snapshot of the client sessions. On the view's first show it is not taken when
     * the data folder is short of disk space; the future then holds false.
     */
    public ListenableFuture<Boolean> createSnapshot(final boolean firstShow) throws IOException {
        // Checked synchronously, so a missing parent folder throws to the caller instead of
        // failing the future.
        if (!persistenceConfig.getFolder().getParentFile().isDirectory()) {
            throw new FileNotFoundException(persistenceConfig.getFolder().getParent());
        }
        // The disk space check applies only on the first show; a later refresh writes regardless.
        if (firstShow && !persistenceConfig.hasEnoughDiskSpace()) {
            return Futures.immediateFuture(false);
        }
        // Stays disabled while the snapshot runs and is enabled again in showResult; the early
        // return above leaves it untouched.
        if (refreshButton != null) {
            refreshButton.setEnabled(false);
        }
        // An exception from writeSnapshot fails the returned future instead of reaching the
        // caller.
        return executor.submit(() -> {
            writeSnapshot();
            return true;
        });
    }

    /**
     * Writes every session that the client detail view would show: active or persistent and not
     * expired. With the cluster on, those are the rows every node reports; a node's row of a
     * connected client comes last and is the one kept.
     */
    private void writeSnapshot() throws Exception {
        // Gathered before the transaction opens, so the write transaction isn't held while other
        // nodes answer.
        final List<ClientConnection> clusterRows = new ArrayList<>();
        if (clusterCheck.isClusterEnabled()) {
            // Blocks the executor thread until every node has answered. If any node's future
            // fails, get throws and nothing is written.
            for (final Set<ClientConnection> rows : Futures.allAsList(clusterSessions.get().collectNodeClientsAsync()).get()) {
                clusterRows.addAll(rows);
            }
        }
        final Environment environment = loader.load(persistenceConfig);
        final long now = System.currentTimeMillis();
        // Truncating and refilling happen in one transaction, so a reader sees either the whole
        // previous snapshot or the whole new one.
        environment.executeInTransaction(txn -> {
            if (environment.storeExists(STORE_NAME, txn)) {
                environment.truncateStore(STORE_NAME, txn);
            }
            final Store store = environment.openStore(STORE_NAME, StoreConfig.WITHOUT_DUPLICATES, txn);
            if (clusterCheck.isClusterEnabled()) {
                for (final ClientConnection row : clusterRows) {
                    // Keyed by client id, so rows from several nodes for one client collapse to
                    // the last one put.
                    store.put(txn, StringBinding.stringToEntry(row.getClientId()), toEntry(row));
                }
                // With the cluster on, only the collected rows are written and the local session
                // store is not read.
                return;
            }
            for (final Map.Entry<String, ClientRecord> client : sessionStore.getClients().entrySet()) {
                final String clientId = client.getKey();
                final ClientRecord record = client.getValue();
                // A client without a last-seen time is left out.
                final Long lastSeen = sessionStore.getLastSeen(clientId);
                // Example: a disconnected session with a 60 s expiry, last seen 90,000 ms ago,
                // gives 90,000 > 60,000, so it is expired and skipped. A connected session is kept
                // however old it is.
                if ((record.isActive() || record.isPersistent()) && lastSeen != null && !ExpiryCheck.isExpired(record, now - lastSeen)) {
                    // Null when the client has no channel on this node, and then the row's user
                    // name and remote address are null.
                    final Channel channel = channelRegistry.getChannel(clientId);
                    store.put(txn, StringBinding.stringToEntry(clientId), toEntry(new ClientConnection(clientId, record.isConnected(),
                            instanceIdentity.getNodeId(), record.isCleanStart(), channel != null ? channel.attr(ChannelAttributes.USERNAME).get() : null,
                            channel != null ? ChannelUtils.getClientId(channel).orNull() : null)));
                }
            }
        });
        // Records the same time the expiry checks used, taken before the transaction began.
        snapshotTime = new LocalDateTime(now);
    }

    /**
     * Reads the latest snapshot through the current filters and sort and shows its first page.
     */
    public void updateTable() {
        // With sorting off the query always sorts by ClientID ascending, and with filtering off it
        // gets no filters, whatever sortColumn, sortOrder and filters hold.
        final ClientQuery query = new ClientQuery(filterEnabled ? filters : Collections.<String, Object>emptyMap(),
                sortEnabled ? sortColumn : "ClientID", sortEnabled ? sortOrder : SortOrder.ASCENDING);
        final Environment environment = loader.load(persistenceConfig);
        // Runs on the calling thread. Every stored row is deserialized and added to the query,
        // which does the filtering and sorting.
        final boolean snapshotTaken = environment.computeInReadonlyTransaction(txn -> {
            if (environment.storeExists(STORE_NAME, txn)) {
                try (Cursor cursor = environment.openStore(STORE_NAME, StoreConfig.WITHOUT_DUPLICATES, txn).openCursor(txn)) {
                    while (cursor.getNext()) {
                        query.add(fromEntry(cursor.getValue()));
                    }
                }
                // True only means a store exists; an existing but empty store still returns true.
                return true;
            }
            return false;
        });
        // Without a snapshot the list keeps what it shows.
        new AuthCallback(this, query, SettableFuture.<Boolean>create()).handleResult(snapshotTaken);
    }

    public void showResult(final List<ClientConnection> result) {
        rows = result;
        if (refreshButton != null) {
            refreshButton.setEnabled(true);
        }
        if (table != null) {
            // Clicking the first-page button runs its listener as a user's click would. Before
            // build there is no table, so the rows just wait in the field.
            firstPageButton.click();
        }
    }

    /**
     * Builds the table into the container; setView and setContainer come first.
     */
    public void build() {
        // The next line casts the table's data source to IndexedContainer, so the table must use
        // one for the caption sorter to be set.
        table = new ClientTable(this, container);
        ((IndexedContainer) table.getContainerDataSource()).setItemSorter(new CaptionItemSorter());
        container.addComponent(table);
    }

    /**
     * Shows the rows from (1-based) to (inclusive) of the current result as page pageNo.
     */
    public void showItems(final int from, final int to, final int total, final int pageNo) {
        // Clamps to the rows: 23 rows with from 21 and to 30 gives start 20 and end 23, three
        // rows. A from past the end gives an empty page rather than an exception.
        final int start = Math.min(Math.max(from - 1, 0), rows.size());
        final int end = Math.max(Math.min(to, rows.size()), start);
        // Cleared first so rows of the previous page don't stay.
        table.removeAllItems();
        for (final ClientConnection row : rows.subList(start, end)) {
            // The item id is the client id, which is unique within one snapshot because the store
            // is keyed on it.
            table.addItem(new Object[]{UiUtils.createDetailLink(row.getClientId(), 45), flag(row.isCleanSession()), flag(row.isConnected()),
                    row.getUsername(), row.getRemoteAddress()}, row.getClientId());
        }
        // With pagination on, the table keeps ten rows of height even on a short last page.
        table.setPageLength(paginationEnabled ? PAGE_SIZE : end - start);
        previousButton.setEnabled(pageNo > 1);
        // Next is off on the last page; with no rows getLastPage is 1, so both arrows are off on
        // page 1.
        nextButton.setEnabled(pageNo < getLastPage());
        setPageInfo(pageNo, getLastPage());
    }

    /**
     * Shows the page buttons around the current page, and the first and last page when they lie
     * outside.
     */
    public void refreshPageButtons() {
        // Example: offset 60 gives page 7. With 20 pages, start is max(1, min(5, 16)) = 5 and end
        // is 9, so buttons 1, 5 to 9 and 20 show.
        final int current = offset / PAGE_SIZE + 1;
        final int lastPage = getLastPage();
        // Near the end the window shifts left to stay five wide, so page 19 of 20 shows 16 to 20.
        // With fewer than five pages it starts at 1 and ends at the last page.
        final int start = Math.max(1, Math.min(current - PAGE_WINDOW / 2, lastPage - PAGE_WINDOW + 1));
        final int end = Math.min(lastPage, start + PAGE_WINDOW - 1);
        // Both the layout and the list are rebuilt from scratch on each call.
        pageButtonLayout.removeAllComponents();
        pageButtons.clear();
        // Page 1 gets its own button only when the window doesn't already start there.
        if (start > 1) {
            pageButtonLayout.addComponent(pageNumberButton(1));
        }
        for (int page = start; page <= end; page++) {
            final Button button = new Button(String.valueOf(page));
            // goes to the page its caption names
            button.addClickListener(new PageSizeClickListener(page, this));
            pageButtons.add(button);
            pageButtonLayout.addComponent(button);
        }
        // The last page gets its own button only when the window stops short of it.
        if (end < lastPage) {
            pageButtonLayout.addComponent(pageNumberButton(lastPage));
        }
    }

    /**
     * Builds the first and last page buttons shown outside the window, with a
     * PageNumberClickListener.
     */
    private Button pageNumberButton(final int page) {
        final Button button = new Button(String.valueOf(page));
        button.addClickListener(new PageNumberClickListener(page, this));
        return button;
    }

    public void clearSelection() {
        firstPageButton.removeStyleName("selected");
        lastPageButton.removeStyleName("selected");
        // Walks the layout rather than pageButtons, so the extra first and last page buttons are
        // cleared too.
        for (final Component button : pageButtonLayout) {
            button.removeStyleName("selected");
        }
    }

    public void updateSelection(final int page) {
        for (final Button button : pageButtons) {
            // Matches by caption, so a page outside the current window gets no mark.
            if (button.getCaption().equals(String.valueOf(page))) {
                button.addStyleName("selected");
            }
        }
    }

    public void setPageInfo(final int page, final int lastPage) {
        pageInfo.setValue("Page " + page + " of " + lastPage);
    }

    public int getLastPage() {
        // Ceiling division with a floor of one: 0 rows gives 1, 20 gives 2 and 21 gives 3.
        return Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    public int getItemCount() {
        return rows.size();
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(final int offset) {
        // Taken as given, with no range check.
        this.offset = offset;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(final boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setSortColumn(final String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public void setSortOrder(final SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Without sorting the rows are in client id order.
     */
    public void setSortEnabled(final boolean sortEnabled) {
        this.sortEnabled = sortEnabled;
        // Re-queries only once the table is built; before that the flag waits for the next
        // updateTable.
        if (table != null) {
            updateTable();
        }
    }

    public void setFilterEnabled(final boolean filterEnabled) {
        // Unlike setFilters and setSortEnabled, this does not re-query.
        this.filterEnabled = filterEnabled;
    }

    public void setFilters(final Map<String, Object> filters) {
        // Setting filters also turns filtering on and re-queries once the table exists.
        this.filters = new HashMap<>(filters);
        this.filterEnabled = true;
        if (table != null) {
            updateTable();
        }
    }

    /**
     * With pagination off the table is as long as the rows it shows.
     */
    public void setPaginationEnabled(final boolean paginationEnabled) {
        // Read only in showItems, so it takes effect on the next page shown.
        this.paginationEnabled = paginationEnabled;
    }

    @Nullable
    public LocalDateTime getSnapshotTime() {
        return snapshotTime;
    }

    public void setRefreshButton(final Button refreshButton) {
        this.refreshButton = refreshButton;
    }

    public void setView(final Component view) {
        this.view = view;
    }

    public Component getContentView() {
        return view;
    }

    public void setContainer(final VerticalLayout container) {
        this.container = container;
    }

    @Nullable
    public ClientTable getTable() {
        return table;
    }

    public Component getPagination() {
        return this;
    }

    public Component getPageInfo() {
        return pageInfo;
    }

    public Button getFirstPageButton() {
        return firstPageButton;
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public Button getLastPageButton() {
        return lastPageButton;
    }

    public List<Button> getPageButtons() {
        return pageButtons;
    }

    private static Label flag(final boolean value) {
        // Rendered as HTML so the icon markup shows; false gives an empty cell.
        return new Label(value ? FontAwesome.CHECK.getHtml() : "", ContentMode.HTML);
    }

    private static ByteIterable toEntry(final ClientConnection row) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Uses plain Java serialization, so ClientConnection must be Serializable, and stored
        // entries depend on its class layout.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(row);
        } catch (final IOException e) {
            // Thrown inside the write transaction, it propagates out of writeSnapshot and fails
            // the snapshot future.
            throw new UncheckedIOException(e);
        }
        return new ArrayByteIterable(bytes.toByteArray());
    }

    private static ClientConnection fromEntry(final ByteIterable entry) {
        // getBytesUnsafe may return a buffer longer than the entry, so the read is bounded by
        // getLength.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(entry.getBytesUnsafe(), 0, entry.getLength()))) {
            return (ClientConnection) in.readObject();
        } catch (final IOException | ClassNotFoundException e) {
            // A row that cannot be deserialized fails the whole table read.
            throw new IllegalStateException("Unreadable client list snapshot", e);
        }
    }
}
