/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.services;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.Charset;

public interface AsyncSessionAttributeStore {

    ListenableFuture<Void> put(String clientId, String key, byte[] value);

    ListenableFuture<Void> putAsString(String clientId, String key, String value);

    ListenableFuture<Void> putAsString(String clientId, String key, String value, Charset charset);

    ListenableFuture<Optional<byte[]>> get(String clientId, String key);

    ListenableFuture<Optional<String>> getAsString(String clientId, String key);

    ListenableFuture<Optional<String>> getAsString(String clientId, String key, Charset charset);

    ListenableFuture<Optional<byte[]>> remove(String clientId, String key);

    ListenableFuture<Optional<ImmutableMap<String, byte[]>>> getAll(String clientId);

    ListenableFuture<Void> clear(String clientId);
}
