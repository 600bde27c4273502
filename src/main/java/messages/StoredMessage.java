/*
 * Carries one stored message's topic, QoS, retain flag and payload, all set once at construction.
 */
package messages;

import com.hivemq.spi.message.QoS;

/**
 * A message the broker keeps for a client: its last will.
 */
public class StoredMessage {

    private final String topic;
    private final QoS qos;
    private final boolean retain;
    /**
     * The array is kept and returned without copying, so changes made through either reference
     * show in the stored message.
     */
    private final byte[] payload;

    public StoredMessage(final String topic, final QoS qos, final boolean retain, final byte[] payload) {
        this.topic = topic;
        this.qos = qos;
        this.retain = retain;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public QoS getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }

    public byte[] getPayload() {
        return payload;
    }
}
