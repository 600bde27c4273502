package writer;

import com.hivemq.spi.annotations.NotNull;

/**
 * Filters that select the client sessions a store task works on.
 */
public enum SessionSlots implements Client {

    /**
     * Every client session.
     */
    CLIENT_SESSION {
        @Override
        public boolean matches(@NotNull final String clientId) {
            return true;
        }
    }
}
