/*
 * Hands out increasing long keys from one atomic counter, starting at 1, so concurrent callers
 * never get the same key.
 */
package app.webinterface.scope;

import com.hivemq.spi.annotations.ThreadSafe;

import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * A sequence that provides unique instance keys. Singleton component.
 *
 */
@Singleton
@ThreadSafe
public class InstanceKeySequence implements Provider<Long> {

    private final AtomicLong counter = new AtomicLong();

    public boolean hasIssuedKeys() {
        // The counter starts at 0 and the first key is 1, so this turns true after the first
        // nextKey.
        return counter.longValue() > 0L;
    }

    public Long nextKey() {
        return counter.incrementAndGet();
    }

    @Override
    public Long get() {
        return nextKey();
    }
}
