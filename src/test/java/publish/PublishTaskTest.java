package publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.message.QoS;

import delivery.PublishResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messages.InflightMessageStore;
import messages.PublishMessage;

import org.junit.Test;

import host.TestBroker;

import session.SessionPublisher;

public class PublishTaskTest {

    private final InflightMessageStore inflight = new InflightMessageStore();
    private final List<List<Object>> published = new ArrayList<>();
    private final SettableFuture<PublishResult> sent = SettableFuture.create();
    private final SessionPublisher publisher = (message, clientId, qos, retain, expiry) -> {
        published.add(Arrays.asList(message, clientId, qos, retain, expiry));
        return sent;
    };

    @Test
    public void theBrokerResendsAPublishWhoseAckWasGivenUp() throws Exception {
        final TestBroker broker = new TestBroker();
        broker.run("deliver c 2");
        assertEquals("in flight to c: [1, 2]", broker.run("deliver c 1"));
        assertEquals("resent, in flight to c: [2, 3]", broker.run("giveup c 1"));
        assertEquals(QoS.EXACTLY_ONCE, broker.injector.getInstance(InflightMessageStore.class).get("c").get(3).getQoS());
        assertEquals("not in flight", broker.run("giveup c 1"));
        assertEquals("acknowledged", broker.run("ack c 3"));
        assertEquals("not in flight", broker.run("giveup c 3"));
    }

    @Test
    public void qosZeroIsCancelledAndAnAcknowledgedPublishIsNotResent() {
        final SettableFuture<Void> ack = SettableFuture.create();
        final SettableFuture<PublishResult> result = SettableFuture.create();
        new PublishTask(publisher, ack, new PublishMessage(0, QoS.AT_MOST_ONCE, 0), "c", false, result, inflight).execute();
        assertTrue(ack.isCancelled());
        assertTrue(result.isCancelled());

        final PublishMessage message = new PublishMessage(3, QoS.AT_LEAST_ONCE, 0);
        inflight.get("d").put(3, message);
        final SettableFuture<Void> acked = SettableFuture.create();
        acked.set(null);
        final SettableFuture<PublishResult> notResent = SettableFuture.create();
        new PublishTask(publisher, acked, message, "d", false, notResent, inflight).execute();
        assertFalse(notResent.isDone());
        assertEquals(ImmutableSet.of(3), inflight.get("d").keySet());
        assertTrue(published.isEmpty());
    }
}
