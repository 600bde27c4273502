/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services;

import com.codahale.metrics.Metric;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.metrics.HiveMQMetric;

public interface AsyncMetricService {

    /** Answers the metric registered under the descriptor's name; null when there is none. */
    <T extends Metric> ListenableFuture<T> getHiveMQMetric(HiveMQMetric<T> metric);
}
