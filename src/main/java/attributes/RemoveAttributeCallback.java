/*
 * Completes the future of a RemoveAttributeFlow once the session query behind it finishes. With a
 * true session result it asks the store to remove the named attribute and passes on whatever bytes
 * the removal returns. A missing client or failed session query fails the future with
 * NoSuchClientIdException. A failed removal fails it with the store's own exception.
 */
package attributes;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.hivemq.spi.services.exception.NoSuchClientIdException;

import persistence.AttributeQuery;
import persistence.ClientIdRequest;

import javax.annotation.Nullable;

class RemoveAttributeCallback implements FutureCallback<Boolean> {

    final RemoveAttributeFlow parent;

    RemoveAttributeCallback(RemoveAttributeFlow parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@Nullable Boolean sessionResult) {
        if (sessionResult != null && sessionResult) {
            Futures.addCallback(parent.owner.attributeStore.remove(new AttributeQuery(new ClientIdRequest(false, parent.clientId), parent.attributeName)),
                    new FutureCallback<byte[]>() {
                        @Override
                        public void onSuccess(@Nullable byte[] result) {
                            // The store's returned bytes, null included, become the result;
                            // clearAttributes discards them.
                            parent.future.set(result);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            ClientAttributeService.LOG.debug("Failed to remove attribute {} for client {}.", parent.attributeName, parent.clientId, throwable);
                            // A failed removal fails the future rather than completing with
                            // null.
                            parent.future.setException(throwable);
                        }
                    }, parent.executor);

        } else parent.future.setException(new NoSuchClientIdException(parent.clientId, false));
    }

    @Override
    public void onFailure(Throwable throwable) {
        ClientAttributeService.LOG.debug("Failed to retrieve session for client {}.", parent.clientId, throwable);
        // The query's cause is logged at debug only; the caller sees NoSuchClientIdException.
        parent.future.setException(new NoSuchClientIdException(parent.clientId, false));
    }
}
