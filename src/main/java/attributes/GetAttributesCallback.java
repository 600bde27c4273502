/*
 * Completes the future of a GetAttributesFlow once the session query behind it finishes. With a
 * true session result it reads the client's whole attribute set. It copies each entry's key and
 * value into an ImmutableMap, which becomes the result. A false or null session result, or a
 * failed query, fails the future with NoSuchClientIdException. A failed store read fails it with
 * the store's own exception.
 */
package attributes;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.hivemq.spi.services.exception.NoSuchClientIdException;

import persistence.AttributeEntry;
import persistence.AttributeSet;
import persistence.ClientIdRequest;

import javax.annotation.Nullable;

class GetAttributesCallback implements FutureCallback<Boolean> {

    final GetAttributesFlow parent;

    GetAttributesCallback(GetAttributesFlow parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@Nullable Boolean sessionResult) {
        if (sessionResult != null && sessionResult) {
            Futures.addCallback(parent.owner.attributeStore.getAll(new ClientIdRequest(false, parent.clientId)),
                    new FutureCallback<AttributeSet>() {

                        @Override
                        public void onSuccess(@Nullable AttributeSet result) {

                            // A null set completes the future with null, not an empty map, so
                            // callers must handle both null and empty results.
                            if (result == null) {
                                parent.future.set(null);
                                return;
                            }
                            final ImmutableSet<AttributeEntry> attributes = result.getEntries();
                            final ImmutableMap.Builder<String, byte[]> builder = ImmutableMap.builder();
                            // Keys must be distinct across entries, because
                            // ImmutableMap.Builder.build rejects duplicate keys.
                            for (AttributeEntry attribute : attributes) builder.put(attribute.getKey(), attribute.getValue());

                            // ImmutableMap keeps insertion order, so the map lists attributes in
                            // the set's iteration order.
                            parent.future.set(builder.build());
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            ClientAttributeService.LOG.debug("Failed to retrieve attributes for client {}.", parent.clientId, throwable);
                            // A read failure fails the future, so it is told apart from a
                            // missing set.
                            parent.future.setException(throwable);
                        }
                    }, parent.executor);
        } else parent.future.setException(new NoSuchClientIdException(parent.clientId, false));
    }

    @Override
    public void onFailure(Throwable throwable) {
        ClientAttributeService.LOG.debug("Failed to retrieve session for client {}.", parent.clientId, throwable);
        // The session-query cause is logged and replaced, matching the missing-client case above.
        parent.future.setException(new NoSuchClientIdException(parent.clientId, false));
    }
}
