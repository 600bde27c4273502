package writer;

import com.hivemq.spi.annotations.NotNull;

/**
 * Selects clients by their id.
 */
public interface Client {

    boolean matches(@NotNull String clientId);
}
