package dashboard.model;

/**
 * How urgent an attention log entry is. The lowercased name is the entry's style in the log.
 */
public enum Severity {

    WARN, ERROR
}
