/*
 * Handles removing attributes. The attribute name passes unchanged to AttributeFlow, and once the
 * version check passes, the session answer goes to a RemoveAttributeCallback given this flow and
 * its byte[] future.
 */
package attributes;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import javax.annotation.Nullable;

/**
 * A null attribute name removes all attributes of the client (clearAttributes).
 */
class RemoveAttributeFlow extends AttributeFlow<byte[]> {

    RemoveAttributeFlow(final ClientAttributeService owner, final SettableFuture<byte[]> future, final String clientId,
                        @Nullable final String attributeName, final ListeningExecutorService executor) {
        super(owner, future, clientId, attributeName, executor);
    }

    @Override
    FutureCallback<Boolean> sessionCallback() {
        return new RemoveAttributeCallback(this);
    }
}
