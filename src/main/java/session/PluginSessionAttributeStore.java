/*
 * Implements the asynchronous session attribute store by delegating each call to an attribute
 * backend and adapting its future into the shape the interface expects. Each method validates
 * arguments eagerly, so a null argument throws at the call instead of failing the future. Except
 * in clear, the backend's future is observed through a Guava callback that completes a fresh
 * SettableFuture: a Boolean becomes success or a RuntimeException, byte arrays and maps become
 * Optionals that are absent on null, and backend failures pass through unchanged. String variants
 * encode or decode through the byte methods, defaulting to UTF-8.
 */
package session;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.services.AsyncSessionAttributeStore;
import com.hivemq.spi.services.PluginExecutorService;

import attributes.AttributeBackend;

import java.nio.charset.Charset;

import javax.annotation.Nullable;
import javax.inject.Inject;

import static com.google.common.base.Preconditions.checkNotNull;

public class PluginSessionAttributeStore implements AsyncSessionAttributeStore {

    /**
     * Passed to every backend call and also used to run each completion callback, so the returned
     * futures complete on this executor's threads.
     */
    private final PluginExecutorService executorService;
    private final AttributeBackend backend;

    @Inject
    PluginSessionAttributeStore(final PluginExecutorService executorService, final AttributeBackend backend) {
        this.executorService = executorService;
        this.backend = backend;
    }


    @Override
    public ListenableFuture<Void> put(final String clientId, final String key, final byte[] value) {
        // A NullPointerException reaches the caller directly here, before the backend is touched.
        checkNotNull(clientId, "clientId must not be null");
        checkNotNull(key, "key must not be null");
        checkNotNull(value, "value must not be null");

        final ListenableFuture<Boolean> backendFuture = backend.setAttribute(clientId, key, value, executorService);

        final SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(backendFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean success) {
                // Boolean.TRUE is the only success; false or a null result both fail the future
                // with a RuntimeException naming the client and key.
                if (success != null && success) {
                    result.set(null);
                } else {
                    result.setException(new RuntimeException("failed to put session attribute for client " + clientId + " with key " + key));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // Backend exceptions are forwarded as they are, not wrapped.
                result.setException(t);
            }
        }, executorService);

        return result;
    }

    @Override
    public ListenableFuture<Void> putAsString(final String clientId, final String key, final String value) {
        // Delegates with UTF-8, so for example "é" is stored as the two bytes 0xC3 0xA9.
        return putAsString(clientId, key, value, Charset.forName("UTF-8"));
    }

    @Override
    public ListenableFuture<Void> putAsString(final String clientId, final String key, final String value, final Charset charset) {
        // Value and charset are checked here because encoding happens before put is called; put
        // then checks clientId and key.
        checkNotNull(value, "value must not be null");
        checkNotNull(charset, "charset must not be null");
        return put(clientId, key, value.getBytes(charset));
    }

    @Override
    public ListenableFuture<Optional<byte[]>> get(final String clientId, final String key) {
        checkNotNull(clientId, "clientId must not be null");
        checkNotNull(key, "key must not be null");

        ListenableFuture<byte[]> backendFuture = backend.getAttribute(clientId, key, executorService);

        final SettableFuture<Optional<byte[]>> result = SettableFuture.create();
        // Shared with remove: a null byte array from the backend becomes Optional.absent(), and
        // any other array is wrapped as present.
        Futures.addCallback(backendFuture, new OptionalBytesCallback(result), executorService);

        return result;
    }

    @Override
    public ListenableFuture<Optional<String>> getAsString(final String clientId, final String key) {
        return getAsString(clientId, key, Charset.forName("UTF-8"));
    }

    @Override
    public ListenableFuture<Optional<String>> getAsString(final String clientId, final String key, final Charset charset) {
        checkNotNull(charset, "charset must not be null");

        final SettableFuture<Optional<String>> result = SettableFuture.create();
        // Chains onto get, so clientId and key are null-checked there and a backend failure
        // arrives in this callback's onFailure.
        Futures.addCallback(get(clientId, key), new FutureCallback<Optional<byte[]>>() {
            @Override
            public void onSuccess(final Optional<byte[]> optional) {
                // An absent value stays absent rather than being decoded.
                if (optional != null && optional.isPresent()) {
                    byte[] bytes = optional.get();
                    // Decodes with the caller's charset; bytes 0xC3 0xA9 stored through the UTF-8
                    // default come back as "é" with the default charset.
                    result.set(Optional.of(new String(bytes, charset)));
                } else {
                    result.set(Optional.<String>absent());
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        }, executorService);

        return result;
    }

    @Override
    public ListenableFuture<Optional<byte[]>> remove(final String clientId, final String key) {
        checkNotNull(clientId, "clientId must not be null");
        checkNotNull(key, "key must not be null");

        // Whatever bytes the backend returns for the removal are reported through the same
        // Optional mapping as get.
        ListenableFuture<byte[]> backendFuture = backend.removeAttribute(clientId, key, executorService);

        final SettableFuture<Optional<byte[]>> result = SettableFuture.create();
        Futures.addCallback(backendFuture, new OptionalBytesCallback(result), executorService);

        return result;
    }

    @Override
    public ListenableFuture<Optional<ImmutableMap<String, byte[]>>> getAll(final String clientId) {
        checkNotNull(clientId, "clientId must not be null");

        ListenableFuture<ImmutableMap<String, byte[]>> backendFuture = backend.getAttributes(clientId, executorService);

        final SettableFuture<Optional<ImmutableMap<String, byte[]>>> result = SettableFuture.create();

        Futures.addCallback(backendFuture, new FutureCallback<ImmutableMap<String, byte[]>>() {
            @Override
            public void onSuccess(final ImmutableMap<String, byte[]> map) {
                // Only a null map becomes absent; an empty map is still returned as present.
                result.set(Optional.fromNullable(map));
            }

            @Override
            public void onFailure(final Throwable t) {
                result.setException(t);
            }
        }, executorService);

        return result;
    }

    @Override
    public ListenableFuture<Void> clear(final String clientId) {
        checkNotNull(clientId, "clientId must not be null");
        // No callback here: the caller receives the backend's own future, so its result and
        // failures are exactly the backend's.
        return backend.clearAttributes(clientId, executorService);
    }

    /**
     * Completes the given future with the backend's byte result wrapped in an Optional, or with
     * the backend's failure.
     */
    private static class OptionalBytesCallback implements FutureCallback<byte[]> {

        private final SettableFuture<Optional<byte[]>> future;

        private OptionalBytesCallback(final SettableFuture<Optional<byte[]>> future) {
            this.future = future;
        }

        @Override
        public void onSuccess(final byte[] bytes) {
            setOptionalValue(bytes);
        }

        @Override
        public void onFailure(final Throwable t) {
            // Every failure fails the caller's future; only a null result is an absent value.
            future.setException(t);
        }

        /**
         * Optional.fromNullable maps null to absent and any array, including an empty one, to
         * present.
         */
        private void setOptionalValue(final @Nullable byte[] bytes) {
            future.set(Optional.fromNullable(bytes));
        }
    }

}
