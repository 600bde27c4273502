/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.message.Topic;

public interface AsyncSubscriptionStore {

    ListenableFuture<Void> addSubscription(String clientId, Topic topic);

    ListenableFuture<Void> removeSubscription(String clientId, String topic);
}
