/* Stand-in for the broker host's delivery path: publishes sent to a client wait in its in-flight store for their acknowledgement; when the broker gives one up, it resends the publish through the project's PublishTask. */
package host;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Injector;
import com.hivemq.spi.message.QoS;

import delivery.PublishResult;

import messages.InflightMessageStore;
import messages.PublishMessage;

import publish.PublishTask;

import session.SessionPublisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeliveryCommands implements SessionPublisher {

    private final InflightMessageStore inflightStore;
    private final AtomicInteger nextId = new AtomicInteger();
    private final Map<String, SettableFuture<Void>> acks = new ConcurrentHashMap<>();

    @Inject
    DeliveryCommands(final InflightMessageStore inflightStore) {
        this.inflightStore = inflightStore;
    }

    /** Sends the publish to the client again under a new id; with QoS above 0 it waits for its acknowledgement. */
    @Override
    public ListenableFuture<PublishResult> publish(final PublishMessage message, final String clientId, final int qos, final boolean retain, final long expiryInterval) {
        if (qos > 0) {
            final int id = nextId.incrementAndGet();
            inflightStore.get(clientId).put(id, new PublishMessage(id, QoS.valueOf(qos), expiryInterval));
            acks.put(clientId + "/" + id, SettableFuture.<Void>create());
        }
        return Futures.immediateFuture(new PublishResult());
    }

    public static void register(final Map<String, CommandShell.Command> commands, final Injector injector) {
        final DeliveryCommands delivery = injector.getInstance(DeliveryCommands.class);
        // deliver <clientId> <qos>: a publish is sent to the client
        commands.put("deliver", args -> {
            delivery.publish(null, args.get(0), Integer.parseInt(args.get(1)), false, 0);
            return "in flight to " + args.get(0) + ": " + delivery.inflightStore.get(args.get(0)).keySet();
        });
        // ack <clientId> <messageId>: the client acknowledges a publish
        commands.put("ack", args -> {
            delivery.inflightStore.get(args.get(0)).remove(Integer.valueOf(args.get(1)));
            final SettableFuture<Void> ack = delivery.acks.remove(args.get(0) + "/" + args.get(1));
            return ack != null && ack.set(null) ? "acknowledged" : "not in flight";
        });
        // giveup <clientId> <messageId>: the broker gives up waiting for the acknowledgement and resends
        commands.put("giveup", args -> {
            final PublishMessage message = delivery.inflightStore.get(args.get(0)).get(Integer.valueOf(args.get(1)));
            final SettableFuture<Void> ack = delivery.acks.remove(args.get(0) + "/" + args.get(1));
            if (message == null || ack == null) {
                return "not in flight";
            }
            new PublishTask(delivery, ack, message, args.get(0), false, SettableFuture.<PublishResult>create(), delivery.inflightStore).execute();
            return "resent, in flight to " + args.get(0) + ": " + delivery.inflightStore.get(args.get(0)).keySet();
        });
    }
}
