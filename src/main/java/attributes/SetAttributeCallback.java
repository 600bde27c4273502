/*
 * Completes the future of a SetAttributeFlow once the session query behind it finishes. With a
 * true session result it stores the flow's value under the attribute name and reports true on
 * success. A missing client or a failed session query fails the future with
 * NoSuchClientIdException.
 */
package attributes;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.hivemq.spi.services.exception.NoSuchClientIdException;

import persistence.AttributeQuery;
import persistence.ClientIdRequest;

import javax.annotation.Nullable;

class SetAttributeCallback implements FutureCallback<Boolean> {

    final SetAttributeFlow parent;

    SetAttributeCallback(SetAttributeFlow parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(@Nullable final Boolean sessionQueryResult) {
        if (sessionQueryResult != null && sessionQueryResult) {
            // The value from the flow is passed to put as it is, keyed by client id and attribute
            // name.
            Futures.addCallback(parent.owner.attributeStore.put(new AttributeQuery(new ClientIdRequest(false, parent.clientId), parent.attributeName), parent.value),
                    new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(@Nullable Void result) {
                            parent.future.set(true);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            ClientAttributeService.LOG.debug("Failed to set attribute {} for client {}.", parent.attributeName, parent.clientId, throwable);
                            // Unlike the get and remove callbacks, a store failure completes the
                            // future with false rather than failing it; only client lookup
                            // problems become exceptions.
                            parent.future.set(false);
                        }
                    }, parent.executor);

        } else parent.future.setException(new NoSuchClientIdException(parent.clientId, false));
    }

    @Override
    public void onFailure(Throwable throwable) {
        ClientAttributeService.LOG.debug("Failed to retrieve session for client {}.", parent.clientId, throwable);
        // Logs the cause, then fails the future the same way as when the client is missing.
        parent.future.setException(new NoSuchClientIdException(parent.clientId, false));
    }
}
