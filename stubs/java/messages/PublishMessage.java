/* Stand-in for the broker host's outgoing publish: only the members the project calls. */
package messages;

import com.hivemq.spi.message.MessageWithID;
import com.hivemq.spi.message.QoS;

public class PublishMessage extends MessageWithID {

    private final QoS qoS;
    private final long expiryInterval;

    public PublishMessage(final int messageId, final QoS qoS, final long expiryInterval) {
        super(messageId);
        this.qoS = qoS;
        this.expiryInterval = expiryInterval;
    }

    public QoS getQoS() {
        return qoS;
    }

    public long getExpiryInterval() {
        return expiryInterval;
    }
}
