/*
 * Wraps the attribute entries of one client, as AttributePersistence.getAll returns them when the
 * client has at least one.
 */
package persistence;

import com.google.common.collect.ImmutableSet;

/**
 * The attributes of one client.
 */
public class AttributeSet {

    private final ImmutableSet<AttributeEntry> entries;

    public AttributeSet(final ImmutableSet<AttributeEntry> entries) {
        this.entries = entries;
    }

    public ImmutableSet<AttributeEntry> getEntries() {
        return entries;
    }
}
