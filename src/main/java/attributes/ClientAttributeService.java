/*
 * Serves per-client attribute reads, writes and removals for callers of AttributeBackend. Each
 * public call first starts checkVersion, then attaches a flow object to that Boolean future on the
 * caller's executor. The call returns a SettableFuture that the flow completes later. The flows
 * and their callbacks reach attributeStore, sessionStore and LOG through this instance.
 * clearAttributes is built on removeAttribute with a null key, and it reports only success or
 * failure.
 */
package attributes;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.AttributePersistence;

import cluster.session.ClientSessionInfoLayout;

import cluster.ClusterNodeRegistry;

import config.ClusterEnabledCheck;

import component.Component;

@Component
public class ClientAttributeService implements AttributeBackend {

    /**
     * Package-visible so the attribute callbacks log their debug failures through this same
     * logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(ClientAttributeService.class);
    /**
     * Version passed to the node registry check when the cluster is on.
     */
    public static final String VERSION = "3.3.0";
    /**
     * Package-private because the callbacks reach the store through parent.owner; between them
     * they call get, getAll, put and remove on it.
     */
    final AttributePersistence attributeStore;
    /**
     * Package-private like attributeStore, so the flows that hold this instance as owner can reach
     * it.
     */
    final ClientSessionInfoLayout sessionStore;
    private final ClusterNodeRegistry versionService;
    private final ClusterEnabledCheck clusterCheck;

    @Inject
    ClientAttributeService(AttributePersistence attributeStore, ClientSessionInfoLayout sessionStore, ClusterNodeRegistry versionService, ClusterEnabledCheck clusterCheck) {

        this.attributeStore = attributeStore;
        this.sessionStore = sessionStore;
        this.versionService = versionService;
        this.clusterCheck = clusterCheck;
    }

    /**
     * With the cluster off, this resolves to false at once and the registry is never asked. With it
     * on, true means some node is older than VERSION.
     */
    private ListenableFuture<Boolean> checkVersion() {

        if (! clusterCheck.isClusterEnabled()) {
            return Futures.immediateFuture(false);
        } else {
            return versionService.hasNodeOlderThanAsync(VERSION);
        }
    }

    @Override
    public ListenableFuture<Boolean> setAttribute(String clientId, String key, byte[] value, ListeningExecutorService executor) {

        // The check is started before the result future exists. The flow runs on the given
        // executor once the check completes, whether it succeeds or fails, and only the flow
        // completes ret; until then the returned future stays pending.
        final ListenableFuture<Boolean> versionGuard = checkVersion();
        final SettableFuture<Boolean> ret = SettableFuture.create();
        Futures.addCallback(versionGuard, new SetAttributeFlow(this, ret, clientId, key, value, executor), executor);
        return ret;
    }


    @Override
    public ListenableFuture<byte[]> getAttribute(String clientId, String key, ListeningExecutorService executor) {

        final ListenableFuture<Boolean> versionGuard = checkVersion();
        final SettableFuture<byte[]> ret = SettableFuture.create();
        Futures.addCallback(versionGuard, new GetAttributeFlow(this, ret, clientId, key, executor), executor);
        return ret;
    }

    @Override
    public ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(String clientId, ListeningExecutorService executor) {

        final ListenableFuture<Boolean> versionGuard = checkVersion();
        final SettableFuture<ImmutableMap<String, byte[]>> ret = SettableFuture.create();
        Futures.addCallback(versionGuard, new GetAttributesFlow(this, ret, clientId, executor), executor);
        return ret;
    }

    @Override
    public ListenableFuture<byte[]> removeAttribute(String clientId, String key, ListeningExecutorService executor) {

        final SettableFuture<byte[]> ret = SettableFuture.create();
        // Same pattern as the other calls, with the version check started inline in the
        // addCallback argument.
        Futures.addCallback(checkVersion(), new RemoveAttributeFlow(this, ret, clientId, key, executor), executor);
        return ret;

    }

    @Override
    public ListenableFuture<Void> clearAttributes(String clientId, ListeningExecutorService executor) {
        // Passes a null key through removeAttribute rather than using a separate path, so clearing
        // goes through the same version check and flow as a single removal.
        final ListenableFuture<byte[]> attributeRemoval = removeAttribute(clientId, null, executor);
        final SettableFuture<Void> ret = SettableFuture.create();

        Futures.addCallback(attributeRemoval, new FutureCallback<byte[]>() {

            @Override
            public void onSuccess(@Nullable byte[] bytes) {
                // The removed bytes are dropped; any success, including a null result, completes
                // the Void future with null.
                ret.set(null);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failures pass through unchanged, so a NoSuchClientIdException from the removal
                // reaches the caller as is.
                ret.setException(throwable);
            }
        },executor);

        return ret;

    }


}
