package expiry;

import com.hivemq.spi.annotations.NotNull;

import javax.inject.Singleton;

/**
 * Orders two versions of a client session.
 */
@Singleton
public class ExpiryComparator {

    /**
     * True when the first version follows the second: it has seen all of its changes, and more.
     */
    public boolean isAfter(@NotNull final ExpiryPolicy first, @NotNull final ExpiryPolicy second) {
        return first.isAfter(second);
    }
}
