/*
 * Handles the confirm button of the clear-data popup. It starts service.refreshNodeMetrics() and,
 * once that future succeeds, empties the dropped-messages panel and closes the popup window it was
 * given.
 */
package app.ui.clear;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.spi.annotations.Nullable;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import webinterface.metrics.DroppedMessageService;

import app.ui.dropped.ClientDetailPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClearDataClickListener implements Button.ClickListener {

    private static final Logger logger = LoggerFactory.getLogger(ClearDataPopup.class);

    private final DroppedMessageService service;
    private final ClientDetailPanel droppedMessagesPanel;
    private final UI ui;
    private final Window window;

    public ClearDataClickListener(DroppedMessageService service, ClientDetailPanel droppedMessagesPanel, UI ui, Window window) {
        this.service = service;
        this.droppedMessagesPanel = droppedMessagesPanel;
        this.ui = ui;
        this.window = window;
    }

    @Override
    public void buttonClick(@Nullable Button.ClickEvent event) {

        // The call returns at once, and nothing in the UI changes until the future completes.
        ListenableFuture<Void> future = service.refreshNodeMetrics();

        FutureCallback<Void> callback = new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void aVoid) {
                // The callback can run on the thread that completes the future rather than on a
                // request thread. The session is therefore locked before the panel and window are
                // touched, and the finally block releases it even if clearing throws.
                ui.getSession().lock();
                try {
                    droppedMessagesPanel.clear();
                    ui.removeWindow(window);
                    window.close();
                } finally {
                    ui.getSession().unlock();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failure is logged as an error. The window stays open and the panel keeps its
                // rows.
                logger.error("clearing dropped message metric maps failed: ", throwable);
            }
        };

        // No executor is passed, so Guava runs the callback directly on whichever thread completes
        // the future, or at once if the future is already done.
        Futures.addCallback(future, callback);
    }
}
