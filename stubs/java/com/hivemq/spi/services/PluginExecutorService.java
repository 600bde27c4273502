/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services;

import com.google.common.util.concurrent.ListeningExecutorService;

/** The executor that plugin callbacks run on. */
public interface PluginExecutorService extends ListeningExecutorService {
}
