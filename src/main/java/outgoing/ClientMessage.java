package outgoing;

import com.google.common.collect.ImmutableList;
import com.hivemq.spi.message.MessageWithID;

/**
 * The messages a client has pending when it connects, handed to the node it connected to.
 */
public class ClientMessage {

    private final ImmutableList<MessageWithID> messages;

    public ClientMessage(final ImmutableList<MessageWithID> messages) {
        this.messages = messages;
    }

    public ImmutableList<MessageWithID> getMessages() {
        return messages;
    }
}
