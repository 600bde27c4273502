package records;

import attributes.ClientRecord;

/**
 * The slot form of a client record that nodes older than 3.3.0 exchange: the connected and clean
 * start flags ("1" or "0" each) followed by the node id; the session expiry travels apart.
 */
public class ClientRecords {

    public static String toSlot(final ClientRecord record) {
        return (record.isConnected() ? "1" : "0") + (record.isCleanStart() ? "1" : "0") + record.getNodeId();
    }

    public static ClientRecord fromSlot(final String slot, final int sessionExpiry) {
        return new ClientRecord(slot.charAt(0) == '1', slot.charAt(1) == '1', slot.substring(2), sessionExpiry);
    }
}
