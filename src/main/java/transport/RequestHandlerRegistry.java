package transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The handlers of this node, one per request type. A request is handled by the handler registered
 * for its class or, failing that, for the nearest superclass.
 */
@Singleton
public class RequestHandlerRegistry {

    private final Map<Class<?>, RequestHandler<?, ?>> handlers = new ConcurrentHashMap<>();

    public <Q, R> void register(final Class<Q> requestType, final RequestHandler<? super Q, R> handler) {
        handlers.put(requestType, handler);
    }

    @SuppressWarnings("unchecked")
    RequestHandler<Object, ?> get(final Class<?> requestType) {
        for (Class<?> c = requestType; c != null; c = c.getSuperclass()) {
            final RequestHandler<?, ?> handler = handlers.get(c);
            if (handler != null) {
                return (RequestHandler<Object, ?>) handler;
            }
        }
        return null;
    }
}
