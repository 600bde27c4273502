package writer;

import attributes.ClientRecord;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.NotNull;

import futures.FutureHelper;

import nodes.NodeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import store.ClientSessionStore;

import transport.ClusterRequestSender;

import util.ExpiryCheck;

import java.util.Map;

/**
 * The base of a store of client data kept on the nodes of the cluster that are responsible for
 * each client.
 */
public abstract class AbstractSessionService<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractSessionService.class);

    protected final NodeRegistry nodeRegistry;
    protected final ClusterRequestSender requestSender;
    private final Class<T> recordType;

    protected AbstractSessionService(final NodeRegistry nodeRegistry, final ClusterRequestSender requestSender, final Class<T> recordType) {
        this.nodeRegistry = nodeRegistry;
        this.requestSender = requestSender;
        this.recordType = recordType;
    }

    /**
     * The node that keeps the client's data.
     */
    protected String getNodeForClient(@NotNull final String clientId) {
        return nodeRegistry.getResponsibleNode(clientId);
    }

    /**
     * Removes, bucket by bucket on the slot's writers, the sessions that have ended: disconnected
     * clean sessions and disconnected sessions past their session expiry.
     */
    protected ListenableFuture<Void> cleanupSessions(final ClientSessionStore sessionStore, final WriterSlot slot) {
        return FutureHelper.allOf(ImmutableList.copyOf(slot.submitAll(new SingleWriterService.WeightedTask<Void>() {
            @Override
            public Void compute(final int threadId, final ImmutableList<Integer> buckets, final int bucketCount) {
                final long now = System.currentTimeMillis();
                int removed = 0;
                for (final Integer bucket : buckets) {
                    for (final Map.Entry<String, ClientEntry<ClientRecord>> entry : sessionStore.getSessionsInBucket(SessionSlots.CLIENT_SESSION, bucket).entrySet()) {
                        final ClientRecord record = entry.getValue().getRecord();
                        if (!record.isConnected() && record.isCleanStart() || ExpiryCheck.isExpired(record, now - entry.getValue().getTimestamp())) {
                            sessionStore.clearClient(entry.getKey());
                            removed++;
                        }
                    }
                }
                if (removed > 0) {
                    log.debug("Removed {} ended {} entries ({}).", removed, getStoreName(), recordType.getSimpleName());
                }
                return null;
            }
        })));
    }

    protected abstract String getStoreName();

    /**
     * The number of nodes that keep a client's data.
     */
    protected abstract int getNodeCount();
}
