/*
 * Maps each MQTT control packet kind to its message class from the imported SPI message package,
 * with one constant per class and 14 constants in all. getMessageClass returns the class that was
 * passed to the constant's constructor, which is the only value each constant stores.
 */
package model.status;

import com.hivemq.spi.message.CONNACK;
import com.hivemq.spi.message.CONNECT;
import com.hivemq.spi.message.DISCONNECT;
import com.hivemq.spi.message.Message;
import com.hivemq.spi.message.PINGREQ;
import com.hivemq.spi.message.PINGRESP;
import com.hivemq.spi.message.PUBACK;
import com.hivemq.spi.message.PUBCOMP;
import com.hivemq.spi.message.PUBLISH;
import com.hivemq.spi.message.PUBREC;
import com.hivemq.spi.message.PUBREL;
import com.hivemq.spi.message.SUBACK;
import com.hivemq.spi.message.SUBSCRIBE;
import com.hivemq.spi.message.UNSUBACK;
import com.hivemq.spi.message.UNSUBSCRIBE;

public enum MessageType {

    /**
     * In CONNECT.class the name is resolved as a type, so it refers to the imported message class,
     * not to the enum constant of the same name.
     */
    CONNECT(CONNECT.class), CONNACK(CONNACK.class),
    SUBSCRIBE(SUBSCRIBE.class), SUBACK(SUBACK.class),
    PUBLISH(PUBLISH.class),
    PUBACK(PUBACK.class), PUBREC(PUBREC.class), PUBREL(PUBREL.class), PUBCOMP(PUBCOMP.class),
    UNSUBSCRIBE(UNSUBSCRIBE.class), UNSUBACK(UNSUBACK.class),
    PINGREQ(PINGREQ.class), PINGRESP(PINGRESP.class),
    DISCONNECT(DISCONNECT.class);

    private final Class<? extends Message> messageClass;

    private MessageType(Class<? extends Message> clazz){
        this.messageClass = clazz;
    }

    public Class<? extends Message> getMessageClass() {
        return messageClass;
    }
}
