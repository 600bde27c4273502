/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.message;

import java.util.Objects;

/** A topic filter with the QoS it was subscribed with. */
public class Topic implements Comparable<Topic> {

    private final String topic;
    private final QoS qoS;

    public Topic(final String topic, final QoS qoS) {
        this.topic = topic;
        this.qoS = qoS;
    }

    public String getTopic() {
        return topic;
    }

    public QoS getQoS() {
        return qoS;
    }

    @Override
    public int compareTo(final Topic o) {
        return topic.compareTo(o.topic);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Topic && Objects.equals(topic, ((Topic) o).topic);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(topic);
    }

    @Override
    public String toString() {
        return topic + " (" + qoS + ")";
    }
}
