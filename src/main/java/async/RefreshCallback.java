/*
 * Refreshes a client detail panel after an asynchronous task finishes, then pushes the changes to
 * the browser. On success the panel's detail, table and status refreshes run in that order while
 * the UI's session lock is held. A failure is only logged at debug level.
 */
package async;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import app.ui.dropped.ClientDetailPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshCallback implements FutureCallback<Void> {

    private static final Logger log = LoggerFactory.getLogger(RefreshCallback.class);

    private final UI ui;
    private final ClientDetailPanel tableRefresher;

    public RefreshCallback(final UI ui, final ClientDetailPanel tableRefresher) {
        this.ui = ui;
        this.tableRefresher = tableRefresher;
    }

    public void refresh(@Nullable final Void result) {
        final VaadinSession session = ui.getSession();

        // A UI that is not attached has no session, so there is nothing to refresh or push.
        if (session == null) return;

        // Changes to Vaadin components from a background thread need the session lock. The finally
        // block releases it even when a refresh throws, so the session is not left locked.
        session.lock();

        try {
            tableRefresher.refreshDetails();
            tableRefresher.refreshTables();
            tableRefresher.refreshStatus();
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onFailure(@Nullable final Throwable throwable) {
        log.debug("Refreshing tables failed: ", throwable);
    }

    @Override
    public void onSuccess(@Nullable final Void result) {
        refresh(result);
    }
}
