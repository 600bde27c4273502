/*
 * Handles reading all attributes of a client. It passes a null attribute name because no single
 * key applies, and hands the session answer to a GetAttributesCallback given this flow and its map
 * future.
 */
package attributes;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

class GetAttributesFlow extends AttributeFlow<ImmutableMap<String, byte[]>> {

    GetAttributesFlow(final ClientAttributeService owner, final SettableFuture<ImmutableMap<String, byte[]>> future,
                      final String clientId, final ListeningExecutorService executor) {
        super(owner, future, clientId, null, executor);
    }

    @Override
    FutureCallback<Boolean> sessionCallback() {
        return new GetAttributesCallback(this);
    }
}
