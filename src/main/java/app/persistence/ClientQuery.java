package app.persistence;

import com.hivemq.spi.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Picks and orders the rows of the client list. Filters are keyed by column name: the text columns
 * keep rows that contain the text (ignoring case), the flag columns take "Yes" or "No"; an empty
 * text or "All" filters nothing. Rows are sorted by one column, then by client id.
 */
public class ClientQuery {

    private final Map<String, Object> filters;
    private final String sortColumn;
    private final SortOrder sortOrder;
    private final List<ClientConnection> result = new ArrayList<>();

    public ClientQuery(@NotNull final Map<String, Object> filters, @NotNull final String sortColumn, @NotNull final SortOrder sortOrder) {
        this.filters = filters;
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
    }

    /**
     * Takes the row into the result if it passes the filters.
     */
    public void add(@NotNull final ClientConnection row) {
        for (final Map.Entry<String, Object> filter : filters.entrySet()) {
            final String text = filter.getValue() != null ? filter.getValue().toString() : "";
            if (text.isEmpty() || "All".equals(text)) {
                continue;
            }
            final Object value = value(row, filter.getKey());
            if (value instanceof Boolean ? (Boolean) value != "Yes".equals(text)
                    : value == null || !value.toString().toLowerCase().contains(text.toLowerCase())) {
                return;
            }
        }
        result.add(row);
    }

    @NotNull
    public List<ClientConnection> getResult() {
        Comparator<ClientConnection> order = (a, b) -> compare(value(a, sortColumn), value(b, sortColumn));
        if (sortOrder == SortOrder.DESCENDING) {
            order = order.reversed();
        }
        result.sort(order.thenComparing(ClientConnection::getClientId));
        return result;
    }

    private static Object value(final ClientConnection row, final String column) {
        switch (column) {
            case "ClientID":
                return row.getClientId();
            case "Clean Session":
                return row.isCleanSession();
            case "Connected":
                return row.isConnected();
            case "Username":
                return row.getUsername();
            case "IP Address":
                return row.getRemoteAddress();
            default:
                throw new IllegalArgumentException("No client list column " + column);
        }
    }

    private static int compare(final Object a, final Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }
}
