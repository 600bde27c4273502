/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services;

import com.google.common.util.concurrent.ListenableFuture;

public interface AsyncClientService {

    /** Disconnects the client; with preventLwtMessage its will is not published. */
    ListenableFuture<Boolean> disconnectClient(String clientId, boolean preventLwtMessage);
}
