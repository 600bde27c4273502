package dashboard.model;

/**
 * What an attention log entry is about.
 */
public enum EventType {

    DROPPED_MESSAGES, CONNECTION_LIMIT
}
