package publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.message.QoS;

import delivery.PublishResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import messages.InflightMessageStore;
import messages.PublishMessage;

import org.junit.Test;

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
    public void resendsAPublishWhoseAckWasGivenUpOnce() throws Exception {
        final PublishMessage message = new PublishMessage(7, QoS.EXACTLY_ONCE, 60);
        inflight.get("c").put(7, message);
        inflight.get("c").put(8, new PublishMessage(8, QoS.AT_LEAST_ONCE, 0));
        final SettableFuture<Void> ack = SettableFuture.create();
        final SettableFuture<PublishResult> result = SettableFuture.create();
        final PublishTask task = new PublishTask(publisher, ack, message, "c", true, result, inflight);

        task.execute();
        task.execute();
        assertTrue(ack.isCancelled());
        assertEquals(ImmutableSet.of(8), inflight.get("c").keySet());
        assertEquals(Collections.singletonList(Arrays.asList(message, "c", 2, true, 60L)), published);
        assertFalse(result.isDone());
        final PublishResult outcome = new PublishResult();
        sent.set(outcome);
        assertSame(outcome, result.get());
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
