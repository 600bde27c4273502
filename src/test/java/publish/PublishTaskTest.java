/*
 * Tests the resending of in-flight publishes. One test goes through a whole TestBroker's command
 * shell. The other runs PublishTask directly with a SessionPublisher that records each call's
 * message id, client, QoS, retain flag and expiry. The direct cases check that a task resends
 * once, that a QoS 0 message only cancels its result, and that an acknowledged message is neither
 * resent nor taken out of the in-flight store.
 */
package publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.message.QoS;

import delivery.PublishResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import messages.InflightMessageStore;
import messages.PublishMessage;

import org.junit.Test;

import host.TestBroker;

import session.SessionPublisher;

public class PublishTaskTest {

    private final InflightMessageStore inflight = new InflightMessageStore();
    private final List<List<Object>> published = new ArrayList<>();
    private final PublishResult sent = new PublishResult();
    /**
     * Answers with a future already set to sent, so results can be compared by identity.
     */
    private final SessionPublisher publisher = (message, clientId, qos, retain, expiry) -> {
        published.add(Arrays.asList(message.getMessageId(), clientId, qos, retain, expiry));
        final SettableFuture<PublishResult> result = SettableFuture.create();
        result.set(sent);
        return result;
    };

    @Test
    public void theBrokerResendsAPublishWhoseAckWasGivenUp() throws Exception {
        final TestBroker broker = new TestBroker();
        // After the broker gives up waiting for id 1's acknowledgement, that id must leave c's
        // in-flight map and the one message left must still carry QoS 2.
        broker.run("deliver c 2");
        broker.run("giveup c 1");
        final Map<Integer, PublishMessage> inFlight = broker.injector.getInstance(InflightMessageStore.class).get("c");
        assertFalse(inFlight.containsKey(1));
        assertEquals(QoS.EXACTLY_ONCE, Iterables.getOnlyElement(inFlight.values()).getQoS());
    }

    @Test
    public void aPublishIsResentOnceWithItsQosUnlessItIsQosZeroOrAcknowledged() throws Exception {
        final PublishMessage message = new PublishMessage(3, QoS.AT_LEAST_ONCE, 60);
        inflight.get("c").put(3, message);
        final SettableFuture<Void> ack = SettableFuture.create();
        final SettableFuture<PublishResult> result = SettableFuture.create();
        final PublishTask task = new PublishTask(publisher, ack, message, "c", true, result, inflight);
        task.execute();
        task.execute();
        // The resend cancels the ack future and removes id 3 from c's in-flight map.
        assertTrue(ack.isCancelled() && inflight.get("c").isEmpty());
        // QoS arrives as its level 1, with retain true and the 60 expiry as a long.
        assertEquals(ImmutableList.of(Arrays.asList(3, "c", 1, true, 60L)), published);
        assertSame(sent, result.get());

        final SettableFuture<PublishResult> cancelled = SettableFuture.create();
        // A QoS 0 message is not resent; its result future is cancelled instead.
        new PublishTask(publisher, SettableFuture.create(), new PublishMessage(0, QoS.AT_MOST_ONCE, 0), "c", false, cancelled, inflight).execute();
        assertTrue(cancelled.isCancelled());

        inflight.get("d").put(4, message);
        final SettableFuture<Void> acked = SettableFuture.create();
        acked.set(null);
        final SettableFuture<PublishResult> notResent = SettableFuture.create();
        // With the ack already done, the task neither publishes nor completes its result, and id 4
        // stays in d's map.
        new PublishTask(publisher, acked, message, "d", false, notResent, inflight).execute();
        assertFalse(notResent.isDone());
        assertEquals(ImmutableSet.of(4), inflight.get("d").keySet());
        assertEquals(1, published.size());
    }
}
