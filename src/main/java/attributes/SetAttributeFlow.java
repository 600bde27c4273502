/*
 * Handles storing one attribute. Besides AttributeFlow's fields it keeps the value to write, and
 * the session answer goes to a SetAttributeCallback that can read the value and the Boolean future
 * from this flow.
 */
package attributes;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

class SetAttributeFlow extends AttributeFlow<Boolean> {

    final byte[] value;

    SetAttributeFlow(final ClientAttributeService owner, final SettableFuture<Boolean> future, final String clientId,
                     final String attributeName, final byte[] value, final ListeningExecutorService executor) {
        super(owner, future, clientId, attributeName, executor);
        this.value = value;
    }

    @Override
    FutureCallback<Boolean> sessionCallback() {
        return new SetAttributeCallback(this);
    }
}
