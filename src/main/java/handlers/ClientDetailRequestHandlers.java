package handlers;

import app.persistence.ClientPersistence;

import com.google.common.util.concurrent.Futures;

import requests.ConnectionDetailRequest;
import requests.SessionDetailRequest;

import transport.RequestHandlerRegistry;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Answers the client detail requests of other nodes from this node's own state: a
 * {@link SessionDetailRequest} with {@link ClientPersistence#getSessionNow} and a
 * {@link ConnectionDetailRequest} with {@link ClientPersistence#getConnectionNow}.
 */
@Singleton
public class ClientDetailRequestHandlers {

    @Inject
    public ClientDetailRequestHandlers(final RequestHandlerRegistry handlers, final Provider<ClientPersistence> persistence) {
        handlers.register(SessionDetailRequest.class,
                (request, sender) -> Futures.immediateFuture(persistence.get().getSessionNow(request.getClientId())));
        handlers.register(ConnectionDetailRequest.class,
                (request, sender) -> Futures.immediateFuture(persistence.get().getConnectionNow(request.getClientId())));
    }
}
