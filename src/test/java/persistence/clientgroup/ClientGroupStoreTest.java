/*
 * Exercises the client group membership store through a TestBroker that keeps its data in the
 * test's temporary folder with four buckets, so a second start reads what the first wrote. Each
 * entry carries a timestamp and a bucket index. The first test checks lookups per bucket and that
 * state survives a shutdown and restart. The second checks that changes carrying older or equal
 * timestamps lose to newer ones, and that BucketHasher keeps indices in range.
 */
package persistence.clientgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;

import host.HostPersistence;
import host.TestBroker;

import model.ClientGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import persistence.store.BucketHasher;

import storage.GroupMembershipListener;

import writer.Client;

public class ClientGroupStoreTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passing the folder as broker.home makes both starts share one data folder. Without it, each
     * start would get a fresh temporary one and nothing would carry over.
     */
    private Injector start() throws Exception {
        return new TestBroker("broker.home", folder.getRoot().getPath(), "persistence.bucket.count", "4").injector;
    }

    @Test
    public void membershipsAreKeptPerBucketAndAcrossARestart() throws Exception {
        Injector injector = start();
        GroupMembershipListener store = injector.getInstance(GroupMembershipListener.class);
        store.putEntry("g1", "a", 10, 1);
        store.putEntry("g1", "b", 10, 1);
        store.putEntry("g2", "b", 10, 1);
        store.replaceEntry("g2", "d", 12, 1);
        store.putEntry("g1", "c", 10, 2);
        // The deletion at 20 is newer than the put at 10, so bucket 1's g1 keeps only b.
        store.deleteEntry("g1", "a", 20, 1);
        final Client b = "b"::equals;
        // Shuts the first instance's persistence down before a second broker opens the same
        // folder.
        injector.getInstance(HostPersistence.class).shutdown();

        injector = start();
        store = injector.getInstance(GroupMembershipListener.class);
        assertTrue(folder.getRoot().toPath().resolve("data/persistence/client_group_store/030300").toFile().isDirectory());
        assertEquals(ImmutableSet.of("b"), store.findGroupMembers("g1", 1));
        assertEquals(ImmutableSet.of("c"), store.findGroupMembers("g1", 2));
        assertEquals(ImmutableSet.of("g1", "g2"), store.listGroupNames(1));
        // No entry was written to bucket 3.
        assertEquals(ImmutableSet.of(), store.listGroupNames(3));
        // The Client here matches only the id "b".
        assertEquals(ImmutableSet.of("g1", "g2"), store.findGroupNamesByClient(b, 1));
        assertEquals(ImmutableSet.of(new ClientGroup("g1", ImmutableSet.of("b"), 10), new ClientGroup("g2", ImmutableSet.of("b", "d"), 12)),
                store.findGroupsByClient(b, 1));

        // The removal at 30 is newer than g2's 12, so b's groups become g1 and the newly put g3.
        store.removeGroupChange(new ClientGroup("g2", ImmutableSet.of("b", "d"), 30), 1);
        store.putGroupChange(new ClientGroup("g3", ImmutableSet.of("e", "b"), 30), 1);
        assertEquals(ImmutableSet.of("g1", "g3"), store.findGroupNamesByClient(b, 1));
        assertEquals(ImmutableSet.of("e", "b"), store.findGroupMembers("g3", 1));
        injector.getInstance(HostPersistence.class).shutdown();
    }

    @Test
    public void newerChangesWinAndBucketsStayInRange() throws Exception {
        final Injector injector = start();
        final GroupMembershipListener store = injector.getInstance(GroupMembershipListener.class);
        // With a deletion stamped 20, applyChange rejects both an older (15) and an equal (20)
        // timestamp.
        store.deleteEntry("g", "a", 20, 0);
        assertFalse(store.applyChange("g", "a", 15, false, 0));
        assertFalse(store.applyChange("g", "a", 20, false, 0));
        store.updateEntry("g", "a", 30, 0);
        assertEquals(ImmutableSet.of(), store.findGroupMembers("g", 0));
        assertTrue(store.applyChange("g", "a", 25, false, 0));
        store.putEntry("g", "a", 21, 0);
        store.deleteEntry("g", "a", 22, 0);
        assertEquals(ImmutableSet.of("a"), store.findGroupMembers("g", 0));
        store.replaceEntry("g", "a", 5, 0);
        // The change at 6 is newer than the replace at 5, is accepted, and leaves g with no
        // members.
        assertTrue(store.applyChange("g", "a", 6, true, 0));
        assertEquals(ImmutableSet.of(), store.findGroupMembers("g", 0));
        injector.getInstance(HostPersistence.class).shutdown();

        // "polygenelubricants" has the hash code Integer.MIN_VALUE, "a" a positive one, "Aa" another.
        for (final String key : new String[]{"polygenelubricants", "zzzzzzzz", "a"}) {
            // The index must stay within [0, 7) even for a hash of Integer.MIN_VALUE, whose
            // Math.abs is still negative.
            final int bucket = BucketHasher.bucketIndex(key, 7);
            assertTrue(key, bucket >= 0 && bucket < 7);
        }
        // "Aa" and "BB" share the String hash code 2112 (65*31+97 and 66*31+66), so equal buckets
        // show that the index follows hashCode.
        assertEquals(BucketHasher.bucketIndex("Aa", 64), BucketHasher.bucketIndex("BB", 64));
    }
}
