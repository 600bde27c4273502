/*
 * A no-op attention store: it records nothing and reports a null log, which readers must treat as
 * empty.
 */
package dashboard.attention;

import com.hivemq.spi.annotations.ThreadSafe;

import component.Component2;

import dashboard.model.AttentionEntry;

import java.util.List;

@Component2
@ThreadSafe
public class EmptyAttentionStore implements AttentionStore {

    @Override
    public List<AttentionEntry> getAttentionLog() {
        return null;
    }

    @Override
    public void writeAttentionLog() {}

}
