package cleaner;

import com.hivemq.spi.annotations.NotNull;

import component.Component;

import javax.inject.Inject;

import messages.InflightMessageStore;

/**
 * Ends what an expired session leaves on this node: the publishes it never acknowledged.
 */
@Component
public class SessionCleaner {

    private final InflightMessageStore inflightMessages;

    @Inject
    public SessionCleaner(final InflightMessageStore inflightMessages) {
        this.inflightMessages = inflightMessages;
    }

    public void cleanup(@NotNull final String clientId) {
        inflightMessages.get(clientId).clear();
    }
}
