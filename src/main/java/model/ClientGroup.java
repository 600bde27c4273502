/*
 * Immutable value of a client group: its name, its member ids and the time of its last change,
 * compared by all three.
 */
package model;

import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;

import java.util.Objects;

/**
 * A client group: its name, its members and the time of its last change.
 */
public class ClientGroup {

    @NotNull
    private final String name;
    @NotNull
    private final ImmutableSet<String> clientIds;
    private final long lastUpdate;

    public ClientGroup(@NotNull final String name, @NotNull final ImmutableSet<String> clientIds, final long lastUpdate) {
        this.name = name;
        this.clientIds = clientIds;
        this.lastUpdate = lastUpdate;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ImmutableSet<String> getClientIds() {
        return clientIds;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientGroup)) {
            return false;
        }
        final ClientGroup that = (ClientGroup) o;
        // The time takes part, so the same name and members with different times are unequal, and
        // both stay in a set.
        return lastUpdate == that.lastUpdate && name.equals(that.name) && clientIds.equals(that.clientIds);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields, which keeps hashCode consistent with equals.
        return Objects.hash(name, clientIds, lastUpdate);
    }

    @Override
    public String toString() {
        // The name followed by the set's own text, e.g. sensors[a, b].
        return name + clientIds;
    }
}
