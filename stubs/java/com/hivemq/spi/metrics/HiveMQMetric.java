/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.metrics;

import com.codahale.metrics.Metric;

/** Names a metric of the broker's metric registry and the type it is registered with. */
public class HiveMQMetric<T extends Metric> {

    private final String name;
    private final Class<? extends Metric> clazz;

    private HiveMQMetric(final String name, final Class<? extends Metric> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Metric> HiveMQMetric<T> valueOf(final String name, final Class<? extends Metric> clazz) {
        return new HiveMQMetric<>(name, clazz);
    }

    public String name() {
        return name;
    }

    public Class<? extends Metric> getClazz() {
        return clazz;
    }
}
