/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.message;

public enum QoS {
    AT_MOST_ONCE(0), AT_LEAST_ONCE(1), EXACTLY_ONCE(2);

    private final int qosNumber;

    QoS(final int qosNumber) {
        this.qosNumber = qosNumber;
    }

    public int getQosNumber() {
        return qosNumber;
    }

    public static QoS valueOf(final int number) {
        for (final QoS qos : values()) {
            if (qos.qosNumber == number) {
                return qos;
            }
        }
        throw new IllegalArgumentException("No QoS " + number);
    }
}
