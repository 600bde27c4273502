package joinrequests;

import model.ClientGroup;

/**
 * A client group with the bucket it is kept in.
 */
public class JoinEntry {

    private final int bucket;
    private final ClientGroup group;

    public JoinEntry(final int bucket, final ClientGroup group) {
        this.bucket = bucket;
        this.group = group;
    }

    public int getBucket() {
        return bucket;
    }

    public ClientGroup getGroup() {
        return group;
    }
}
