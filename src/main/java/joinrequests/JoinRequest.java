package joinrequests;

import com.google.common.collect.ImmutableSet;

/**
 * The client groups of a node, for another node to take in.
 */
public class JoinRequest {

    private final ImmutableSet<JoinEntry> entries;

    public JoinRequest(final ImmutableSet<JoinEntry> entries) {
        this.entries = entries;
    }

    public ImmutableSet<JoinEntry> getEntries() {
        return entries;
    }
}
