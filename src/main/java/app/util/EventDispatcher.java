/*
 * Wraps a Guava EventBus. Events passed to post are delivered on the posting thread to the
 * subscriber methods of beans passed to register, until they are unregistered. A subscriber's
 * exception is logged here and never reaches the code that posted the event.
 */
package app.util;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import app.webinterface.scope.UiScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UiScoped
public class EventDispatcher implements SubscriberExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EventDispatcher.class);

    private final EventBus eventBus;

    public EventDispatcher() {
        // Passing this as the exception handler sends subscriber failures to handleException.
        eventBus = new EventBus(this);
    }

    public void post(final Object event) {
        eventBus.post(event);
    }

    public void register(final Object bean) {
        eventBus.register(bean);
    }

    public void unregister(final Object bean) {
        eventBus.unregister(bean);
    }

    @Override
    public final void handleException(final Throwable thrown, final SubscriberExceptionContext context) {
        // Logs the event's class name with the stack trace, and the exception is not rethrown.
        LOG.error("Exception thrown at Event: " + context.getEvent().getClass().getCanonicalName(), thrown);
    }

}
