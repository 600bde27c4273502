/*
 * Handles reading one attribute. Once AttributeFlow's version check and session lookup are done,
 * the session answer goes to a GetAttributeCallback, which is given this flow and through it the
 * byte[] future.
 */
package attributes;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

class GetAttributeFlow extends AttributeFlow<byte[]> {

    GetAttributeFlow(final ClientAttributeService owner, final SettableFuture<byte[]> future, final String clientId,
                     final String attributeName, final ListeningExecutorService executor) {
        super(owner, future, clientId, attributeName, executor);
    }

    @Override
    FutureCallback<Boolean> sessionCallback() {
        return new GetAttributeCallback(this);
    }
}
