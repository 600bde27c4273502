package storage;

import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;

import model.ClientGroup;

import writer.Client;

/**
 * Keeps which clients belong to which client group, per bucket. Every entry carries the
 * time of its last change; a change older than the stored entry is ignored.
 */
public interface GroupMembershipListener {

    /** Adds the client to the group. */
    void putEntry(@NotNull String clientGroupName, @NotNull String clientId, long currentTime, int bucket);

    /** Renews the time of the client's membership, if the client is a member. */
    void updateEntry(@NotNull String clientGroupName, @NotNull String clientId, long currentTime, int bucket);

    /** Removes the client from the group. */
    void deleteEntry(@NotNull String clientGroupName, @NotNull String clientId, long currentTime, int bucket);

    /** Adds the client to the group whatever the time of the stored entry. */
    void replaceEntry(@NotNull String clientGroupName, @NotNull String clientId, long currentTime, int bucket);

    @NotNull
    ImmutableSet<String> findGroupMembers(@NotNull String clientGroupName, int bucket);

    /** The groups that have at least one member. */
    @NotNull
    ImmutableSet<String> listGroupNames(int bucket);

    /**
     * Applies a replicated change of the client's membership in the group.
     *
     * @return true if the change was newer than the stored entry and was written
     */
    boolean applyChange(@NotNull String clientGroupName, @NotNull String clientId, long lastUpdate, boolean deleted, int bucket);

    /** The groups that have a member the filter matches, with all their members. */
    @NotNull
    ImmutableSet<ClientGroup> findGroupsByClient(@NotNull Client filter, int bucket);

    @NotNull
    ImmutableSet<String> findGroupNamesByClient(@NotNull Client filter, int bucket);

    /** Adds the group's members at the group's time. */
    void putGroupChange(@NotNull ClientGroup clientGroup, int bucket);

    /** Removes the group's members at the group's time. */
    void removeGroupChange(@NotNull ClientGroup clientGroup, int bucket);
}
