/*
 * Runs one publish message through a session publisher as an executor task, at most once. Work
 * proceeds only if the task claims its one-shot flag and also cancels the acknowledgement future.
 * It then drops the message id from the client's in-flight store and, for QoS above 0, binds the
 * result future to the publisher's future.
 */
package publish;

import delivery.PublishExecutor;
import delivery.PublishResult;
import messages.InflightMessageStore;
import messages.PublishMessage;

import com.google.common.util.concurrent.SettableFuture;

import session.SessionPublisher;

import java.util.concurrent.atomic.AtomicBoolean;

public class PublishTask  implements PublishExecutor.Task {

    private final SessionPublisher publisher;
    private final SettableFuture<Void> ackFuture;
    private final PublishMessage message;
    private final String clientId;
    private final boolean retain;
    private final SettableFuture<PublishResult> resultFuture;
    private final InflightMessageStore inflightStore;
    private final AtomicBoolean executed = new AtomicBoolean(false);

    public PublishTask(final SessionPublisher publisher, final SettableFuture<Void> ackFuture, final PublishMessage message, final String clientId, final boolean retain, final SettableFuture<PublishResult> resultFuture, final InflightMessageStore inflightStore) {
        this.publisher = publisher;
        this.ackFuture = ackFuture;
        this.message = message;
        this.clientId = clientId;
        this.retain = retain;
        this.resultFuture = resultFuture;
        this.inflightStore = inflightStore;
    }

    @Override
    public void execute() {
        // Short-circuit order matters: cancel is attempted only on the first run, and an ack
        // future that is already done or cancelled stops the task.
        if (! executed.compareAndSet(false, true) || !ackFuture.cancel(false)) {
            return;
        }
        if (message.getMessageId() > 0) {
            inflightStore.get(clientId).remove(message.getMessageId());
        }

        if (message.getQoS().getQosNumber() > 0) {
            resultFuture.setFuture(publisher.publish(message, clientId, message.getQoS().getQosNumber(), retain, message.getExpiryInterval()));
        } else {
            // QoS 0 is not republished; the result future is cancelled instead.
            resultFuture.cancel(false);
        }

    }
}
