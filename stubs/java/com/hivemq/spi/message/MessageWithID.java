/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.message;

/** A packet that carries a packet identifier. */
public class MessageWithID implements Message {

    private int messageId;

    public MessageWithID() {
    }

    public MessageWithID(final int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
