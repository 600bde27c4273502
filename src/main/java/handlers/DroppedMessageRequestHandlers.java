package handlers;

import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;

import dropped.DroppedMetricMaps;

import messages.DroppedMetricMapsRequest;
import messages.NodeMetricRequest;
import messages.VoidRequest;

import transport.RequestHandlerRegistry;

import webinterface.metrics.ClusterMetricsService;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Answers the dropped-message requests of other nodes from this node's own store: a
 * {@link NodeMetricRequest} with its snapshot, a {@link DroppedMetricMapsRequest} with its client
 * and group maps, and a {@link VoidRequest} by resetting those maps.
 */
@Singleton
public class DroppedMessageRequestHandlers {

    @Inject
    @SuppressWarnings("unchecked")
    public DroppedMessageRequestHandlers(final RequestHandlerRegistry handlers, final Injector injector) {
        // Looked up at the first request: its executors and store come from the web interface's
        // module, which not every injector with this module has.
        final Provider<ClusterMetricsService> service = () -> injector.getInstance(ClusterMetricsService.class);
        handlers.register(NodeMetricRequest.class, (request, sender) -> Futures.immediateFuture(service.get().getLocalMetric()));
        handlers.register(DroppedMetricMapsRequest.class, (request, sender) ->
                Futures.immediateFuture(new DroppedMetricMaps(service.get().getClientMetrics(), service.get().getGroupMetrics())));
        handlers.register(VoidRequest.class, (request, sender) -> {
            service.get().resetMetrics();
            return Futures.immediateFuture(null);
        });
    }
}
