package cluster;

import config.InstanceIdentity;

import context.ClientContextRequest;

import futures.FutureHelper;

import handlers.ContextResponseHandler;

import util.ErrorLogger;

import transport.ClusterRequestSender;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;
import com.hivemq.spi.config.SystemInformation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jgroups.Address;
import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>*** Thread-Safe ***</p>
 *
 */
@component.Component2
public class ClusterNodeRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterNodeRegistry.class);

    /**
     * The write lock guards changes to node entries and the read lock guards multi-step reads. The
     * maps are concurrent so the version caches can be read and cleared without either lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * One entry per node id: the node's version and the times it was first and last seen.
     */
    private final Map<String, ClockEntry> nodes = new ConcurrentHashMap<>();
    /**
     * Answers of hasNodeOlderThan, hasNodeNewerThan and compareVersionAsync are cached here. Any call that
     * changes membership or a version clears all three maps.
     */
    private final Map<String, Boolean> olderNodeCache = new ConcurrentHashMap<>();
    private final Map<String, Boolean> newerNodeCache = new ConcurrentHashMap<>();
    private final Map<NodeVersionKey, Integer> versionComparisons = new ConcurrentHashMap<>();


    /**
     * At most one version fetch in flight per node. setNodeVersion removes the entry once a
     * version is known.
     */
    private final Map<String, ListenableFuture<String>> versionFutures = new ConcurrentHashMap<>();
    private final Provider<ClusterRequestSender> requestSender;

    /**
     * Registers the local node up front with its own version and a first-seen time of now, so version
     * queries about it never need a fetch.
     */
    @Inject
    public ClusterNodeRegistry(final Provider<ClusterRequestSender> requestSender, final SystemInformation systemInformation, final InstanceIdentity instanceIdentity) {
        this.requestSender = requestSender;
        nodes.put(instanceIdentity.getNodeId(), new ClockEntry(systemInformation.getHiveMQVersion(), null, System.currentTimeMillis()));
    }

    public Address toAddress(String nodeid) {
        return UUID.getByName(nodeid);
    }

    /**
     * Clears the version caches, creates the entry if it is missing, and sets the node's last-seen
     * time to null: a node without a last-seen time is live (as the local entry), and so is counted
     * by hasNodeOlderThan and hasNodeNewerThan.
     */
    public void markNodeSeen(String nodeid) {
        newerNodeCache.clear();
        olderNodeCache.clear();
        versionComparisons.clear();
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeid);
            nodes.get(nodeid).setLastSeen(null);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Keeps the entry but sets its last-seen time to now, which puts
     * the node in getNodeTimestamps. Version caches are cleared.
     */
    public void markNodeLeft(String nodeid) {
        newerNodeCache.clear();
        olderNodeCache.clear();
        versionComparisons.clear();
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeid);
            nodes.get(nodeid).setLastSeen(System.currentTimeMillis());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Stores the version and drops any pending fetch future, so later getVersionAsync calls answer
     * immediately from the entry.
     */
    public void setNodeVersion(String nodeid, String version) {
        newerNodeCache.clear();
        olderNodeCache.clear();
        versionComparisons.clear();
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeid);
            nodes.get(nodeid).setVersion(version);
            versionFutures.remove(nodeid);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike the other setters, this leaves the version caches intact; it only touches the last-seen
     * time.
     */
    public void setNodeTimestamp(String nodeid, Long timestamp) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeid);
            nodes.get(nodeid).setLastSeen(timestamp);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The version of a node without an entry is fetched as well (and the fetch fails for a node
     * that is not in the cluster). Repeated calls while the version is unknown share one fetch
     * future. The fetch starts outside the read lock, as its answer may store the version (write
     * lock) on this thread.
     */
    public ListenableFuture<String> getVersionAsync(String nodeId) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final ClockEntry entry = nodes.get(nodeId);
            final String nodeVersion = entry != null ? entry.getVersion() : null;
            if(nodeVersion != null) {
                return Futures.immediateFuture(nodeVersion);
            }
        } finally {
            readLock.unlock();
        }
        final SettableFuture<String> future = SettableFuture.create();
        final ListenableFuture<String> existingFuture = versionFutures.putIfAbsent(nodeId, future);
        if(existingFuture != null) {
            return existingFuture;
        }
        future.setFuture(fetchNodeVersion(nodeId));
        return future;
    }

    /**
     * Returns the entry's first-seen time, which ensureNode sets to the creation time of the entry.
     */
    public Long getFirstSeen(final String nodeid) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return nodes.get(nodeid).getFirstSeen();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the last-seen time set by markNodeLeft or setNodeTimestamp, or null while the node is live.
     */
    public Long getLastSeen(final String nodeid) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return nodes.get(nodeid).getLastSeen();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Nodes whose version is still unknown are left out, so the map may be smaller than the node
     * set.
     */
    public ImmutableMap<String,String> getNodeVersions() {
        ImmutableMap.Builder<String,String> builder = ImmutableMap.builder();
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            for (String nodeid : nodes.keySet()){
                String version = nodes.get(nodeid).getVersion();
                if (version != null) {
                    builder.put(nodeid, version);
                }
            }
            return builder.build();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Callers already hold the write lock. This works because ReentrantReadWriteLock lets the
     * holder lock it again. Calling it while holding only the read lock would block, since read
     * locks cannot be upgraded.
     */
    private void ensureNode(final String nodeid) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            if (nodes.get(nodeid) == null) {
                nodes.put(nodeid, new ClockEntry());
                nodes.get(nodeid).setFirstSeen(System.currentTimeMillis());
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Only nodes with a non-null last-seen time appear, so live nodes are excluded and nodes marked as
     * left appear with the time they left.
     */
    public ImmutableMap<String,Long> getNodeTimestamps() {
        ImmutableMap.Builder<String,Long> builder = ImmutableMap.builder();
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            for (String nodeid : nodes.keySet()){
                Long lastSeen = nodes.get(nodeid).getLastSeen();
                if (lastSeen != null) {
                    builder.put(nodeid, lastSeen);
                }
            }
            return builder.build();
        } finally {
            readLock.unlock();
        }
    }


    /**
     * Returns true as soon as one counted node reports a version lower than the given one, or has
     * no version yet. Only entries whose isLive() is true are counted.
     */
    public boolean hasNodeOlderThan(final String version) {
        final Boolean cachedResult = olderNodeCache.get(extractVersionNumber(version));
        if(cachedResult != null) {
            return cachedResult.booleanValue();
        } else {
            // Store version number only
            final String thisVersion = extractVersionNumber(version);
            // A version with no digits or dots answers false and is not cached.
            if (thisVersion.isEmpty()) return false;
            for (Map.Entry<String, ClockEntry> entry : nodes.entrySet()) {
                final ClockEntry clockEntry = entry.getValue();
                if (clockEntry.isLive()) {
                    final String nodeVersion = clockEntry.getVersion();
                    if (nodeVersion == null) {
                        // Immediately return true for undetermined nodes
                        olderNodeCache.put(thisVersion, true);
                        // Trigger a fetch for the additional node
                        fetchNodeVersion(entry.getKey());
                        return true;
                    } else {
                        // compareVersions(node, given) < 0 means the node's version is lower, e.g.
                        // node "3.2.0" against given "3.3.0".
                        if (compareVersions(nodeVersion, thisVersion) < 0) {
                            olderNodeCache.put(thisVersion, true);
                            return true;
                        }
                    }
                }
            }
            olderNodeCache.put(thisVersion, false);
            return false;
        }
    }

    /**
     * Mirror of hasNodeOlderThan: true when a counted node reports a higher version than the given
     * one, or has no version yet.
     */
    public boolean hasNodeNewerThan(final String version){
        final Boolean cachedResult = newerNodeCache.get(extractVersionNumber(version));
        if(cachedResult != null) {
            return cachedResult.booleanValue();
        } else {
            // Store version number only
            final String thisVersion = extractVersionNumber(version);
            if (thisVersion.isEmpty()) return false;
            for (Map.Entry<String,ClockEntry> entry : nodes.entrySet()) {
                if (entry.getValue().isLive()) {

                    final String nodeVersion = entry.getValue().getVersion();
                    if (nodeVersion == null) {
                        // Immediately return true for undetermined nodes
                        newerNodeCache.put(thisVersion, true);
                        // Trigger a fetch for the additional node
                        fetchNodeVersion(entry.getKey());
                        return true;
                    } else {
                        if (compareVersions(nodeVersion, thisVersion) > 0) {
                            newerNodeCache.put(thisVersion, true);
                            return true;
                        }
                    }
                }
            }
            newerNodeCache.put(thisVersion, false);
            return false;
        }

    }

    /**
     * Both inputs are reduced to digits and dots, then compared part by part as integers. "3.10"
     * against "3.9" gives 1, and "3.2" against "3.2.1" gives -1 because the longer one wins on an
     * equal prefix.
     */
    public int compareVersions( final String nodeVersion,  final String givenVersion ) {
        String node = extractVersionNumber(nodeVersion);
        String given = extractVersionNumber(givenVersion);
        // If either side has no digits or dots, the result is 0, the same as equal versions.
        if (node.isEmpty() || given.isEmpty()) return 0;

        final String[] thisParts = node.split("\\.");
        final String[] thatParts = given.split("\\.");
        for(int i = 0; i < Math.min(thisParts.length, thatParts.length); i++) {
            // An empty part, as from "3..1", or a part too large for an int makes parseInt throw
            // NumberFormatException.
            int thisPart = Integer.parseInt(thisParts[i]);
            int thatPart = Integer.parseInt(thatParts[i]);
            if(thisPart > thatPart) {
                return 1;
            }
            if(thatPart > thisPart) {
                return -1;
            }
        }
        // Compare lengths after all prefixes are equal
        if(thisParts.length > thatParts.length) return 1;
        if(thatParts.length > thisParts.length) return -1;
        // Both versions equal
        return 0;
    }

    /**
     *
     * @param nodeid the node whose version is compared with 3.3.0
     * @return negative if the node's version is older than 3.3.0, 0 if equal, positive if newer
     */
    public ListenableFuture<Integer> compareToMinimumVersion(String nodeid) {
        return compareVersionAsync(nodeid, "3.3.0");
    }

    /**
     * Results are cached per node id and raw version string until the next membership or version
     * change. The returned future fails if the version lookup fails.
     */
    public ListenableFuture<Integer> compareVersionAsync(final String nodeid, final String version) {
        final Integer cachedResult = versionComparisons.get(new NodeVersionKey(nodeid, version));
        if(cachedResult != null) {
            return Futures.immediateFuture(cachedResult.intValue());
        } else {
            final SettableFuture<Integer> comparison = SettableFuture.create();
            FutureHelper.addCallback(getVersionAsync(nodeid), new FutureCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    int comparedVersions = compareVersions(extractVersionNumber(result), version);
                    versionComparisons.put(new NodeVersionKey(nodeid, version), Integer.valueOf(comparedVersions));
                    comparison.set(comparedVersions);
                }

                @Override
                public void onFailure(Throwable t) {
                    comparison.setException(t);
                }
            });
            return comparison;
        }
    }

    /**
     * Answers false at once when hasNodeOlderThan finds nothing. Otherwise it compares every node
     * known to the request sender and answers true if any compares below the given version.
     */
    public ListenableFuture<Boolean> hasNodeOlderThanAsync(final String version) {
        if (!hasNodeOlderThan(version)) return Futures.immediateFuture(false);
        Set<String> nodeids = requestSender.get().getNodeIds();
        ImmutableList.Builder<ListenableFuture<Integer>> futureComparisons = ImmutableList.builder();
        for (String node : nodeids) {
            futureComparisons.add(compareVersionAsync(node, version));
        }
        // allAsList fails as soon as any comparison fails. An empty node set yields an empty list
        // and so false.
        final ListenableFuture<List<Integer>> comparisonList = Futures.allAsList(futureComparisons.build());
        final SettableFuture<Boolean> olderNodeFound = SettableFuture.create();
        Futures.addCallback(comparisonList, new FutureCallback<List<Integer>>() {
            @Override
            public void onSuccess(@Nullable final List<Integer> comparisons) {
                if(comparisons == null) {
                    olderNodeFound.set(false);
                } else {
                    for (Integer comparison : comparisons) {
                        if (comparison.intValue() < 0) {
                            olderNodeFound.set(true);
                            return;
                        }
                    }
                    olderNodeFound.set(false);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                olderNodeFound.setException(t);
            }
        });
        return olderNodeFound;
    }

    /**
     * Fetch node version via cluster request context.
     */
    private ListenableFuture<String> fetchNodeVersion(final String nodeId) {
        // The request carries this registry's currently known versions. The reply is expected to
        // hold the peer's version under the key "hivemq.version".
        final ImmutableMap<String, String> contextRequest = getNodeVersions();
        ClientContextRequest<ImmutableMap<String,String>> request = new ClientContextRequest<>(contextRequest, ImmutableMap.<String,String>of());
        ListenableFuture<ImmutableMap<String, String>> response = requestSender.get().request(request, nodeId, ImmutableMap.class).onResponse(new ContextResponseHandler<ImmutableMap<String,String>>());
        final SettableFuture<String> result = SettableFuture.create();
        FutureHelper.addCallback(response, new FutureCallback<ImmutableMap<String,String>>() {
            @Override
            public void onSuccess(@Nullable final ImmutableMap<String, String> version) {
                try {
                    final String sentVersion = version != null ? version.get("hivemq.version") : null;
                    if (sentVersion != null) {
                        // Storing the version also clears the caches and the pending future, so
                        // later calls answer without a fetch.
                        setNodeVersion(nodeId, sentVersion);
                        result.set(sentVersion);
                    } else {
                        onFailure(new IllegalStateException("Cluster node " + nodeId + " sent no version"));
                    }
                } catch (Exception e) {
                    LOG.error("Exception in context response handling.", e);
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                ErrorLogger.logError("Cluster context request failed ", t);
                // The failed fetch is dropped, so the next getVersionAsync asks again.
                versionFutures.remove(nodeId);
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Keeps only the digits and dots of the given version string.
     * @param version the version number in string format e.g. "RC1-3.2.4-A@"
     * @return the digits and dots in their original order. In case of the example
     *          above this will return "13.2.4"
     */
    public String extractVersionNumber(final String version) {
        String finalString = "";

        // A null version throws NullPointerException here.
        for(int i = 0; i < version.length(); i++){
            final char c = version.charAt(i);

            if(Character.isDigit(c)) {
                finalString += c;
            }

            if(c == '.') {
                finalString += c;
            }
        }
        return finalString;
    }

    /**
     * Key for the comparison cache. Both parts are non-null, so equals and hashCode need no null
     * checks.
     */
    static class NodeVersionKey {

        private final String nodeId;
        private final String version;

        NodeVersionKey(@NotNull final String nodeId, @NotNull final String version) {
            Preconditions.checkNotNull(nodeId, "Node id must not be null");
            Preconditions.checkNotNull(version, "Version must not be null");
            this.nodeId = nodeId;
            this.version = version;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NodeVersionKey that = (NodeVersionKey) o;

            if (!nodeId.equals(that.nodeId)) return false;
            if (!version.equals(that.version)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            result = 31 * result + version.hashCode();
            return result;
        }
    }
}
