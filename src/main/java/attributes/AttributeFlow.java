package attributes;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.services.exception.IncompatibleHiveMQVersionException;

import javax.annotation.Nullable;

/**
 * The step after the version check of one attribute operation. The check answers true when some
 * cluster node is older than {@link ClientAttributeService#VERSION}: the operation then fails with
 * IncompatibleHiveMQVersionException. Otherwise (always with the cluster off) the client's session
 * is looked up and the operation's callback goes on from its answer.
 */
abstract class AttributeFlow<T> implements FutureCallback<Boolean> {

    final ClientAttributeService owner;
    final SettableFuture<T> future;
    final String clientId;
    final String attributeName;
    final ListeningExecutorService executor;

    AttributeFlow(final ClientAttributeService owner, final SettableFuture<T> future, final String clientId,
                  @Nullable final String attributeName, final ListeningExecutorService executor) {
        this.owner = owner;
        this.future = future;
        this.clientId = clientId;
        this.attributeName = attributeName;
        this.executor = executor;
    }

    /**
     * The callback that takes the session lookup's answer.
     */
    abstract FutureCallback<Boolean> sessionCallback();

    @Override
    public void onSuccess(@Nullable final Boolean olderNodePresent) {
        if (olderNodePresent != null && olderNodePresent) {
            future.setException(new IncompatibleHiveMQVersionException(
                    "Session attributes need every cluster node at version " + ClientAttributeService.VERSION + " or later"));
            return;
        }
        Futures.addCallback(owner.sessionStore.isSessionActiveAsync(clientId), sessionCallback(), executor);
    }

    @Override
    public void onFailure(final Throwable throwable) {
        ClientAttributeService.LOG.debug("Failed to check the cluster version for client {}.", clientId, throwable);
        future.setException(throwable);
    }
}
