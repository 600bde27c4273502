/*
 * Answers each ClientContextRequest with an already completed future holding a one-entry map. The
 * request and the sender id are not read.
 */
package handlers;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.config.SystemInformation;

import context.ClientContextRequest;

import transport.RequestHandler;

import javax.inject.Inject;

/**
 * Answers a {@link ClientContextRequest} with this node's context: its broker version under the
 * key the asking node's ClusterNodeRegistry reads.
 */
@SuppressWarnings("rawtypes")
public class ContextRequestHandler implements RequestHandler<ClientContextRequest, ImmutableMap<String, String>> {

    /**
     * Public, so the code that reads the answer can use the same key.
     */
    public static final String VERSION_KEY = "hivemq.version";

    private final SystemInformation systemInformation;

    @Inject
    public ContextRequestHandler(final SystemInformation systemInformation) {
        this.systemInformation = systemInformation;
    }

    @Override
    public ListenableFuture<ImmutableMap<String, String>> handle(final ClientContextRequest request, final String senderNodeId) {
        // ImmutableMap.of rejects null, so a null version makes this call throw instead of
        // returning a future.
        return Futures.immediateFuture(ImmutableMap.of(VERSION_KEY, systemInformation.getHiveMQVersion()));
    }
}
