package app.persistence;

/**
 * Sort direction of the client list.
 */
public enum SortOrder {
    ASCENDING,
    DESCENDING
}
