/*
 * Contract for the dashboard attention log: a read that may yield null, and a write step that
 * refreshes the log.
 */
package dashboard.attention;

import com.hivemq.spi.annotations.Nullable;
import com.hivemq.spi.annotations.ThreadSafe;

import dashboard.model.AttentionEntry;

import java.util.List;

@ThreadSafe
public interface AttentionStore {

    @Nullable
    List<AttentionEntry> getAttentionLog();

    void writeAttentionLog();

}
