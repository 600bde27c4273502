package persistence.store;

import com.hivemq.spi.annotations.NotNull;

import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;

/**
 * Pairs an environment with a store. The claimed flag starts false and no shown method clears it,
 * so it is claimed at most once.
 */
public class EnvironmentStore {

    @NotNull
    private final Environment environment;
    @NotNull
    private final Store store;
    private final AtomicBoolean claimed = new AtomicBoolean(false);

    public EnvironmentStore(@NotNull final Environment environment, @NotNull final Store store) {
        this.environment = environment;
        this.store = store;
    }

    /**
     * Mark the store as claimed.
     * @return true if the store was successfully claimed, false if it's already claimed
     */
    public boolean tryClaim() {
        // Atomic compare-and-set, so among concurrent callers exactly one gets true.
        return claimed.compareAndSet(false, true);
    }

    @NotNull
    public Environment getEnvironment() {
        return environment;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

}
