/* Stand-in for the broker host: the client side of the broker (client service, subscription store, throttling settings, listeners) and the commands that make clients connect, disconnect and subscribe; with the cluster on, connect and disconnect go through the cluster session persistence. */
package host;

import attributes.ClientRecord;

import channels.ChannelRegistry;

import cluster.session.ClusterSessionPersistence;

import com.google.common.base.Splitter;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;
import com.hivemq.spi.security.SslClientCertificate;
import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.hivemq.spi.services.configuration.ThrottlingConfigurationService;
import com.hivemq.spi.services.configuration.entity.Listener;
import com.hivemq.spi.services.configuration.entity.TlsTcpListener;
import com.hivemq.spi.services.configuration.entity.TlsWebsocketListener;

import config.ClusterEnabledCheck;
import config.ConfigReader;
import config.InstanceIdentity;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import messages.MessageStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import messages.StoredMessage;

import outgoing.ClientMessage;

import proxy.ProxyTlv;

import session.ClientService;

import sessions.SessionExpiryStore;

import store.ClientSessionStore;

import subscriptions.SubscriptionStore;

import util.ChannelAttributes;

public class ClientCommands {

    private static final Logger log = LoggerFactory.getLogger(ClientCommands.class);

    /**
     * The broker services the client views use.
     */
    public static class Services extends AbstractModule {
        @Override
        protected void configure() {
            bind(ClientService.class).to(HostClientService.class);
            bind(AsyncSubscriptionStore.class).to(HostSubscriptionStore.class);
            bind(ThrottlingConfigurationService.class).to(HostThrottling.class);
        }
    }

    public static void register(final Map<String, CommandShell.Command> commands, final Injector injector) {
        commands.put("connect", args -> connect(injector, args.get(0), CommandShell.options(args)));
        commands.put("disconnect", args -> injector.getInstance(ClientService.class)
                .disconnectClient(args.get(0), "false".equals(CommandShell.options(args).get("lwt"))).get() ? "disconnected " + args.get(0) : "not connected: " + args.get(0));
        commands.put("subscribe", args -> {
            injector.getInstance(AsyncSubscriptionStore.class).addSubscription(args.get(0), new Topic(args.get(1), QoS.valueOf(args.size() > 2 ? Integer.parseInt(args.get(2)) : 0))).get();
            return "subscribed " + args.get(0) + " to " + args.get(1);
        });
        commands.put("unsubscribe", args -> {
            injector.getInstance(AsyncSubscriptionStore.class).removeSubscription(args.get(0), args.get(1)).get();
            return "unsubscribed " + args.get(0) + " from " + args.get(1);
        });
        commands.put("queue", args -> {
            injector.getInstance(SessionExpiryStore.class).set(args.get(0), Long.parseLong(args.get(1)));
            return "queued " + args.get(1) + " messages for " + args.get(0);
        });
    }

    /**
     * connect CLIENT_ID [user= password= ip= port= clean=true keepalive=60 listener=tcp|tls|ws|wss
     * mqtt=MQTTv3_1_1 expiry=-1 will.topic= will.qos= will.retain= will.payload= tls= cipher=
     * cert=FILE proxy.src=IP:PORT proxy.dst=IP:PORT proxy.tlv=TYPE:VALUE,... limit.in= limit.out= max.size=]
     */
    static String connect(final Injector injector, final String clientId, final Map<String, String> o) throws Exception {
        final ChannelRegistry channels = injector.getInstance(ChannelRegistry.class);
        final Channel old = channels.getChannel(clientId);
        if (old != null) {
            old.close();
        }
        final Channel channel = new ClientChannel(new InetSocketAddress(o.getOrDefault("ip", "127.0.0.1"), Integer.parseInt(o.getOrDefault("port", "0"))));
        final boolean clean = !"false".equals(o.get("clean"));
        channel.attr(ChannelAttributes.PERSISTENT_SESSION).set(!clean);
        channel.attr(ChannelAttributes.USERNAME).set(o.get("user"));
        channel.attr(ChannelAttributes.CERTIFICATE).set(o.containsKey("password") ? o.get("password").getBytes(StandardCharsets.UTF_8) : null);
        channel.attr(ChannelAttributes.PROTOCOL_VERSION).set(ChannelAttributes.ProtocolVersion.valueOf(o.getOrDefault("mqtt", "MQTTv3_1_1")));
        channel.attr(ChannelAttributes.KEEP_ALIVE).set(Integer.parseInt(o.getOrDefault("keepalive", "60")));
        channel.attr(ChannelAttributes.LISTENER).set(listener(o.getOrDefault("listener", "tcp")));
        channel.attr(ChannelAttributes.AUTH_METHOD).set(o.get("tls"));
        channel.attr(ChannelAttributes.AUTH_DATA).set(o.get("cipher"));
        if (o.containsKey("cert")) {
            try (InputStream in = new FileInputStream(o.get("cert"))) {
                final Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
                channel.attr(ChannelAttributes.SSL_CLIENT_CERTIFICATE).set((SslClientCertificate) () -> certificate);
            }
        }
        if (o.containsKey("proxy.src")) {
            channel.attr(ChannelAttributes.WEBSOCKET).set(true);
            channel.attr(ChannelAttributes.USER_NAME).set(host(o.get("proxy.src")));
            channel.attr(ChannelAttributes.RECEIVE_MAXIMUM).set(port(o.get("proxy.src")));
            channel.attr(ChannelAttributes.WILL_TOPIC).set(host(o.getOrDefault("proxy.dst", "")));
            channel.attr(ChannelAttributes.TOPIC_ALIAS_MAXIMUM).set(port(o.getOrDefault("proxy.dst", "")));
            final List<ProxyTlv> tlvs = new ArrayList<>();
            for (final String tlv : Splitter.on(',').omitEmptyStrings().split(o.getOrDefault("proxy.tlv", ""))) {
                tlvs.add(new ProxyTlv(HAProxyTLV.Type.valueOf(tlv.substring(0, tlv.indexOf(':'))), tlv.substring(tlv.indexOf(':') + 1).getBytes(StandardCharsets.UTF_8)));
            }
            channel.attr(ChannelAttributes.PROXY_TLVS).set(tlvs);
        }
        channel.attr(ChannelAttributes.INCOMING_LIMIT).set(o.containsKey("limit.in") ? Long.valueOf(o.get("limit.in")) : null);
        channel.attr(ChannelAttributes.OUTGOING_LIMIT).set(o.containsKey("limit.out") ? Long.valueOf(o.get("limit.out")) : null);
        channel.attr(ChannelAttributes.MAX_MESSAGE_SIZE).set(o.containsKey("max.size") ? Long.valueOf(o.get("max.size")) : null);

        final MessageStore wills = injector.getInstance(MessageStore.class);
        wills.remove(clientId);
        if (o.containsKey("will.topic")) {
            wills.put(clientId, new StoredMessage(o.get("will.topic"), QoS.valueOf(Integer.parseInt(o.getOrDefault("will.qos", "0"))),
                    Boolean.parseBoolean(o.get("will.retain")), o.getOrDefault("will.payload", "").getBytes(StandardCharsets.UTF_8)));
        }
        if (clean) {
            injector.getInstance(SubscriptionStore.class).clearSubscriptions(clientId);
            injector.getInstance(SessionExpiryStore.class).set(clientId, 0);
        }
        channels.add(clientId, channel);
        final BrokerMetrics metrics = injector.getInstance(BrokerMetrics.class);
        metrics.connected();
        channel.closeFuture().addListener(closed -> metrics.disconnected());
        if (injector.getInstance(ClusterEnabledCheck.class).isClusterEnabled()) {
            final ClientMessage pending = injector.getInstance(ClusterSessionPersistence.class)
                    .connectClientToLocalNode(clientId, clean, Integer.parseInt(o.getOrDefault("expiry", "-1"))).get();
            return "connected " + clientId + " with " + pending.getMessages().size() + " pending messages";
        }
        injector.getInstance(ClientSessionStore.class).putClient(clientId, new ClientRecord(true, clean,
                injector.getInstance(InstanceIdentity.class).getNodeId(), Integer.parseInt(o.getOrDefault("expiry", "-1"))), System.currentTimeMillis());
        return "connected " + clientId;
    }

    private static String host(final String address) {
        return address.contains(":") ? address.substring(0, address.lastIndexOf(':')) : address;
    }

    private static int port(final String address) {
        return address.contains(":") ? Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)) : 0;
    }

    private static Listener listener(final String type) {
        switch (type) {
            case "tls":
                return new TlsTcp(8883, "TLS TCP Listener");
            case "ws":
                return new HostListener(8000, "Websocket Listener");
            case "wss":
                return new TlsWebsocket(8001, "TLS Websocket Listener");
            default:
                return new HostListener(1883, "TCP Listener");
        }
    }

    /**
     * A client's network channel, with the address the client connects from.
     */
    static class ClientChannel extends EmbeddedChannel {
        private final SocketAddress remote;

        ClientChannel(final SocketAddress remote) {
            this.remote = remote;
        }

        @Override
        protected SocketAddress remoteAddress0() {
            return remote;
        }
    }

    static class HostListener implements Listener {
        private final int port;
        private final String name;

        HostListener(final int port, final String name) {
            this.port = port;
            this.name = name;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getBindAddress() {
            // A fixed bind address for every listener type, unlike a listener configured in
            // HiveMQ, which reports the bind address set for it.
            return "127.0.0.1";
        }

        @Override
        public String readableName() {
            return name;
        }
    }

    static class TlsTcp extends HostListener implements TlsTcpListener {
        TlsTcp(final int port, final String name) {
            super(port, name);
        }
    }

    static class TlsWebsocket extends HostListener implements TlsWebsocketListener {
        TlsWebsocket(final int port, final String name) {
            super(port, name);
        }
    }

    /**
     * Disconnects a client: its will is published unless prevented, a clean session ends with its
     * subscriptions, a persistent one stays as disconnected. With the cluster on, the session is
     * released through the cluster, and a client connected to another node is disconnected there.
     */
    static class HostClientService implements ClientService {
        private final ChannelRegistry channels;
        private final ClientSessionStore sessions;
        private final MessageStore wills;
        private final SubscriptionStore subscriptions;
        private final InstanceIdentity identity;
        private final boolean cluster;
        private final Provider<ClusterSessionPersistence> clusterSessions;

        @Inject
        HostClientService(final ChannelRegistry channels, final ClientSessionStore sessions, final MessageStore wills, final SubscriptionStore subscriptions, final InstanceIdentity identity,
                          final ClusterEnabledCheck clusterCheck, final Provider<ClusterSessionPersistence> clusterSessions) {
            this.channels = channels;
            this.sessions = sessions;
            this.wills = wills;
            this.subscriptions = subscriptions;
            this.identity = identity;
            this.cluster = clusterCheck.isClusterEnabled();
            this.clusterSessions = clusterSessions;
        }

        @Override
        public ListenableFuture<Boolean> disconnectClient(final String clientId, final boolean preventLwtMessage) {
            final Channel channel = channels.getChannel(clientId);
            if (channel == null) {
                return cluster ? clusterSessions.get().disconnectClient(clientId, !preventLwtMessage) : Futures.immediateFuture(false);
            }
            final StoredMessage will = wills.remove(clientId);
            if (will != null && !preventLwtMessage) {
                // The will is only logged here and no message reaches the subscribers of its
                // topic, unlike the broker described above, which publishes it.
                log.info("Will of {} published to {}", clientId, will.getTopic());
            }
            final boolean persistent = channel.attr(ChannelAttributes.PERSISTENT_SESSION).get();
            if (!cluster) {
                final ClientRecord record = sessions.loadClient(clientId);
                sessions.putClient(clientId, new ClientRecord(false, !persistent, identity.getNodeId(), record != null ? record.getSessionExpiry() : -1), System.currentTimeMillis());
            }
            if (!persistent) {
                subscriptions.clearSubscriptions(clientId);
            }
            channel.close();
            return cluster ? Futures.transform(clusterSessions.get().removeAsync(clientId, false), released -> true, MoreExecutors.directExecutor())
                    : Futures.immediateFuture(true);
        }
    }

    static class HostSubscriptionStore implements AsyncSubscriptionStore {
        private final SubscriptionStore subscriptions;

        @Inject
        HostSubscriptionStore(final SubscriptionStore subscriptions) {
            this.subscriptions = subscriptions;
        }

        @Override
        public ListenableFuture<Void> addSubscription(final String clientId, final Topic topic) {
            subscriptions.addSubscription(clientId, topic);
            return Futures.immediateFuture(null);
        }

        @Override
        public ListenableFuture<Void> removeSubscription(final String clientId, final String topic) {
            subscriptions.removeSubscription(clientId, topic);
            return Futures.immediateFuture(null);
        }
    }

    /**
     * The broker's throttling settings: broker.throttling.incoming, .outgoing (bytes per second,
     * 0 for unlimited) and .max.message.size.
     */
    static class HostThrottling implements ThrottlingConfigurationService {
        private final ConfigReader config;

        @Inject
        HostThrottling(final ConfigReader config) {
            this.config = config;
        }

        @Override
        public long incomingLimit() {
            return setting("broker.throttling.incoming", 0);
        }

        @Override
        public long outgoingLimit() {
            return setting("broker.throttling.outgoing", 0);
        }

        @Override
        public long maxMessageSize() {
            return setting("broker.throttling.max.message.size", 268435456);
        }

        private long setting(final String key, final long defaultValue) {
            return config.getString(key) != null ? Long.parseLong(config.getString(key)) : defaultValue;
        }
    }
}
