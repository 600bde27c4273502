package persistence.clientgroup;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import configuration.ConfigurationProvider;

import java.io.Closeable;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import model.ClientGroup;

import org.slf4j.Logger;

import config.ConfigDefaults;
import config.ConfigReader;
import config.PersistenceService;

import persistence.store.LockedEnvironmentStore;

import writer.Client;

/**
 * <p>
 * Base of the client group store: one Xodus environment in
 * {@code <data folder>/persistence/<name>/<version>} with one store per bucket
 * ("persistence.bucket.count" of them). The bucket stores share one lock: every operation holds
 * it for reading, closing holds it for writing, so the environment closes between operations.
 * </p>
 * <p>
 * An entry is a group name and a client id (the key, both UTF-8, a zero byte between them) with
 * the time of its last change and a deleted flag (the value). Deleted entries stay, so that an
 * older replicated change cannot bring a membership back.
 * </p>
 */
public abstract class PersistentStoreBase implements Closeable {

    private static final int VALUE_SIZE = 9;

    private final ConfigurationProvider configurationProvider;
    private final PersistenceService persistenceService;
    private final ConfigReader configReader;

    private LockedEnvironmentStore[] buckets;

    /**
     * The registry is not used here: the single writer already times the client group tasks.
     */
    protected PersistentStoreBase(final ConfigurationProvider configurationProvider,
                                  final PersistenceService persistenceService,
                                  final ConfigReader configReader, final MetricRegistry registry) {
        this.configurationProvider = configurationProvider;
        this.persistenceService = persistenceService;
        this.configReader = configReader;
    }

    /**
     * Opens (or creates) the environment and the bucket stores, and hands this store to the
     * persistence service, which closes it when the broker stops.
     */
    protected void setupStore(@NotNull final String name, @NotNull final String version, @NotNull final Logger logger) {
        final int bucketCount = configReader.getInt(ConfigDefaults.PERSISTENCE_BUCKET_COUNT);
        final File folder = new File(new File(new File(configurationProvider.getDataFolder(), "persistence"), name), version);
        final Environment environment = Environments.newInstance(folder);
        final ReadWriteLock lock = new ReentrantReadWriteLock();
        final LockedEnvironmentStore[] stores = new LockedEnvironmentStore[bucketCount];
        environment.executeInTransaction(txn -> {
            for (int bucket = 0; bucket < bucketCount; bucket++) {
                final Store store = environment.openStore(name + "_" + bucket, StoreConfig.WITHOUT_DUPLICATES, txn);
                stores[bucket] = new LockedEnvironmentStore(environment, store, lock);
            }
        });
        buckets = stores;
        persistenceService.register(this);
        logger.debug("Opened {} with {} buckets in {}", name, bucketCount, folder);
    }

    /**
     * Closes the environment once no operation runs any more.
     */
    @Override
    public void close() {
        final Lock lock = buckets[0].getLock().writeLock();
        lock.lock();
        try {
            buckets[0].getEnvironment().close();
        } finally {
            lock.unlock();
        }
    }

    protected void putEntryInternal(@NotNull final String clientGroupName, @NotNull final String clientId, final long currentTime, final int bucket) {
        applyChange(clientGroupName, clientId, currentTime, false, bucket);
    }

    protected void deleteEntryInternal(@NotNull final String clientGroupName, @NotNull final String clientId, final long currentTime, final int bucket) {
        applyChange(clientGroupName, clientId, currentTime, true, bucket);
    }

    /**
     * Only a member's entry is renewed; a client that is no member stays none.
     */
    protected void updateEntryInternal(@NotNull final String clientGroupName, @NotNull final String clientId, final long currentTime, final int bucket) {
        compute(bucket, false, (store, txn) -> {
            final ByteIterable key = key(clientGroupName, clientId);
            final ByteIterable stored = store.get(txn, key);
            if (stored != null && !isDeleted(stored) && lastUpdate(stored) < currentTime) {
                store.put(txn, key, value(currentTime, false));
            }
            return null;
        });
    }

    protected void replaceEntryInternal(@NotNull final String clientGroupName, @NotNull final String clientId, final long currentTime, final int bucket) {
        compute(bucket, false, (store, txn) -> store.put(txn, key(clientGroupName, clientId), value(currentTime, false)));
    }

    /**
     * Writes the change unless the stored entry is as new or newer.
     *
     * @return true if the change was written
     */
    public boolean applyChange(@NotNull final String clientGroupName, @NotNull final String clientId, final long lastUpdate, final boolean deleted, final int bucket) {
        return compute(bucket, false, (store, txn) -> {
            final ByteIterable entryKey = key(clientGroupName, clientId);
            final ByteIterable stored = store.get(txn, entryKey);
            if (stored != null && lastUpdate(stored) >= lastUpdate) {
                return false;
            }
            store.put(txn, entryKey, value(lastUpdate, deleted));
            return true;
        });
    }

    @NotNull
    protected ImmutableSet<String> findGroupMembersInternal(@NotNull final String clientGroupName, final int bucket) {
        return ImmutableSet.copyOf(members(bucket, clientGroupName).getOrDefault(clientGroupName, Collections.emptyMap()).keySet());
    }

    @NotNull
    protected ImmutableSet<String> listGroupNamesInternal(final int bucket) {
        return ImmutableSet.copyOf(members(bucket, null).keySet());
    }

    @NotNull
    protected ImmutableSet<String> findGroupNamesByClientInternal(@NotNull final Client filter, final int bucket) {
        return ImmutableSet.copyOf(groupsWithMember(filter, bucket).keySet());
    }

    /**
     * The time of each group found is that of its newest member entry.
     */
    @NotNull
    protected ImmutableSet<ClientGroup> findGroupsByClientInternal(@NotNull final Client filter, final int bucket) {
        final ImmutableSet.Builder<ClientGroup> groups = ImmutableSet.builder();
        for (final Map.Entry<String, Map<String, Long>> group : groupsWithMember(filter, bucket).entrySet()) {
            final Map<String, Long> members = group.getValue();
            groups.add(new ClientGroup(group.getKey(), ImmutableSet.copyOf(members.keySet()), Collections.max(members.values())));
        }
        return groups.build();
    }

    protected void putGroupChangeInternal(@NotNull final ClientGroup clientGroup, final int bucket) {
        for (final String clientId : clientGroup.getClientIds()) {
            applyChange(clientGroup.getName(), clientId, clientGroup.getLastUpdate(), false, bucket);
        }
    }

    protected void removeGroupChangeInternal(@NotNull final ClientGroup clientGroup, final int bucket) {
        for (final String clientId : clientGroup.getClientIds()) {
            applyChange(clientGroup.getName(), clientId, clientGroup.getLastUpdate(), true, bucket);
        }
    }

    /**
     * The members (not deleted entries) of the bucket, or of one group in it, by group name and
     * client id, with the time of each entry.
     */
    @NotNull
    private Map<String, Map<String, Long>> members(final int bucket, @Nullable final String clientGroupName) {
        final byte[] prefix = clientGroupName == null ? new byte[0] : bytes(key(clientGroupName, ""));
        return compute(bucket, true, (store, txn) -> {
            final Map<String, Map<String, Long>> groups = new LinkedHashMap<>();
            try (Cursor cursor = store.openCursor(txn)) {
                boolean found = cursor.getSearchKeyRange(new ArrayByteIterable(prefix)) != null;
                for (; found; found = cursor.getNext()) {
                    final byte[] key = bytes(cursor.getKey());
                    if (key.length < prefix.length || !Arrays.equals(prefix, Arrays.copyOf(key, prefix.length))) {
                        break;
                    }
                    if (isDeleted(cursor.getValue())) {
                        continue;
                    }
                    int separator = 0;
                    while (key[separator] != 0) {
                        separator++;
                    }
                    final String group = new String(key, 0, separator, StandardCharsets.UTF_8);
                    final String clientId = new String(key, separator + 1, key.length - separator - 1, StandardCharsets.UTF_8);
                    groups.computeIfAbsent(group, g -> new LinkedHashMap<>()).put(clientId, lastUpdate(cursor.getValue()));
                }
            }
            return groups;
        });
    }

    /**
     * The groups of the bucket that have a member the filter matches, with all their members.
     */
    @NotNull
    private Map<String, Map<String, Long>> groupsWithMember(@NotNull final Client filter, final int bucket) {
        final Map<String, Map<String, Long>> groups = members(bucket, null);
        groups.values().removeIf(members -> members.keySet().stream().noneMatch(filter::matches));
        return groups;
    }

    /**
     * Runs the function in a transaction on the bucket's store, under the shared lock.
     */
    private <T> T compute(final int bucket, final boolean readonly, @NotNull final BiFunction<Store, Transaction, T> function) {
        final LockedEnvironmentStore bucketStore = buckets[bucket];
        final Lock lock = bucketStore.getLock().readLock();
        lock.lock();
        try {
            final Environment environment = bucketStore.getEnvironment();
            if (readonly) {
                return environment.computeInReadonlyTransaction(txn -> function.apply(bucketStore.getStore(), txn));
            }
            return environment.computeInTransaction(txn -> function.apply(bucketStore.getStore(), txn));
        } finally {
            lock.unlock();
        }
    }

    @NotNull
    private static ByteIterable key(@NotNull final String clientGroupName, @NotNull final String clientId) {
        return new ArrayByteIterable((clientGroupName + '\u0000' + clientId).getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    private static ByteIterable value(final long lastUpdate, final boolean deleted) {
        return new ArrayByteIterable(ByteBuffer.allocate(VALUE_SIZE).putLong(lastUpdate).put((byte) (deleted ? 1 : 0)).array());
    }

    private static long lastUpdate(@NotNull final ByteIterable value) {
        return ByteBuffer.wrap(bytes(value)).getLong();
    }

    private static boolean isDeleted(@NotNull final ByteIterable value) {
        return bytes(value)[VALUE_SIZE - 1] != 0;
    }

    @NotNull
    private static byte[] bytes(@NotNull final ByteIterable iterable) {
        return Arrays.copyOf(iterable.getBytesUnsafe(), iterable.getLength());
    }
}
