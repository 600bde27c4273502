/*
 * Adds a caller-supplied read-write lock to EnvironmentStore's environment and store pair; this
 * class never acquires the lock, so code using the environment must take getLock's read or write
 * side itself.
 */
package persistence.store;

import com.hivemq.spi.annotations.NotNull;

import java.util.concurrent.locks.ReadWriteLock;

import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;

public class LockedEnvironmentStore extends EnvironmentStore {

    @NotNull
    private final ReadWriteLock lock;

    public LockedEnvironmentStore(@NotNull final Environment environment, @NotNull final Store store, @NotNull final ReadWriteLock lock) {
        super(environment, store);
        this.lock = lock;
    }

    @NotNull
    public ReadWriteLock getLock() {
        return lock;
    }

}
