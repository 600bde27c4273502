package snapshot;

/**
 * Why the broker dropped a message.
 */
public enum DropReason {
    INTERNAL_ERROR,
    BEFORE_PUBLISH_SEND,
    CLIENT_NOT_CONNECTED,
    OFFLINE_MESSAGE_QUEUE_FULL,
    INFLIGHT_QUEUE_FULL,
    QOS_0_QUEUE_NOT_EMPTY,
    QOS_0_CHANNEL_NOT_WRITABLE
}
