/*
 * Builds the session and connection detail objects for one client from node-local sources. Session
 * details combine the client record with the session index, the session expiry store and the
 * subscription store. Connection details come from the client's channel attributes and its
 * listener, with fallbacks from the throttling configuration, metrics and the stored will message.
 * Both methods return null when their source is absent, either no record or no registered channel;
 * the persistence classes turn that null into an absent session or a disconnected client.
 */
package app.persistence;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.Topic;
import com.hivemq.spi.security.SslClientCertificate;
import com.hivemq.spi.services.configuration.ThrottlingConfigurationService;
import com.hivemq.spi.services.configuration.entity.Listener;
import com.hivemq.spi.services.configuration.entity.TlsTcpListener;
import com.hivemq.spi.services.configuration.entity.TlsWebsocketListener;

import io.netty.channel.Channel;
import io.netty.util.Attribute;

import java.security.cert.CertificateEncodingException;

import javax.inject.Inject;

import component.Component;
import channels.ChannelRegistry;
import attributes.ClientRecord;
import messages.MessageStore;
import messages.StoredMessage;
import metrics.Metrics;
import proxy.ProxyTlv;
import store.ClientSessionStore;
import sessions.SessionExpiryStore;
import subscriptions.SubscriptionStore;
import util.ChannelAttributes;
import util.ChannelUtils;

@Component
public class ClientDetailsFactory {

    private final ChannelRegistry channelRegistry;
    private final Metrics metrics;
    private final MessageStore messageStore;
    private final ThrottlingConfigurationService throttling;
    private final SubscriptionStore subscriptionStore;
    private final SessionExpiryStore sessionExpiryStore;
    /**
     * Supplies the last-seen time per client; the persistence classes load client records from the
     * same store type.
     */
    private final ClientSessionStore sessionIndex;

    @Inject
    public ClientDetailsFactory(ChannelRegistry channelRegistry, Metrics metrics, MessageStore messageStore, ThrottlingConfigurationService throttling, SubscriptionStore subscriptionStore, SessionExpiryStore sessionExpiryStore, ClientSessionStore sessionIndex) {
        this.channelRegistry = channelRegistry;
        this.metrics = metrics;
        this.messageStore = messageStore;
        this.throttling = throttling;
        this.subscriptionStore = subscriptionStore;
        this.sessionExpiryStore = sessionExpiryStore;
        this.sessionIndex = sessionIndex;

    }

    /**
     * Returns null when clientRecord is null. cleanStart is the inverse of the record's persistent
     * flag. creationTime is always 0 here.
     */
    public SessionDetails createSessionDetails(@NotNull String clientId, ClientRecord clientRecord) {
        if (clientRecord != null) {
            boolean active = clientRecord.isActive();
            String nodeId = clientRecord.getNodeId();
            boolean cleanStart = !clientRecord.isPersistent();
            long creationTime = 0L;
            // lastSeen is read from the session index, not from the record.
            long lastSeen = sessionIndex.getLastSeen(clientId);
            int sessionExpiry = clientRecord.getSessionExpiry();
            // messageCount is filled with the value the session expiry store holds for this client
            // id.
            long messageCount = sessionExpiryStore.get(clientId);
            // The holder from getSubscriptions is dereferenced directly, so it must be non-null
            // even for a client with no subscriptions.
            ImmutableSet<Topic> subscriptions = subscriptionStore.getSubscriptions(clientId).getTopics();


            return new SessionDetails(active, clientId, nodeId, cleanStart, creationTime, lastSeen, sessionExpiry, messageCount, subscriptions);
        } else {
            return null;
        }
    }

    /**
     * Combines channel attributes, the accepting listener, throttling defaults, metrics and the
     * will store into one ConnectionDetails, or returns null when no channel is registered for the
     * client.
     */
    public ConnectionDetails createConnectionDetails(@NotNull String clientId) {
        // Connection details are read from the attributes of the client's channel, a local of this
        // call, since concurrent calls share the factory
        final Channel channel = channelRegistry.getChannel(clientId);
        // No registered channel means the client is not connected on this node; callers read null
        // as disconnected.
        if (channel == null) return null;

        // The flag is unboxed without a null check, so this attribute must be set on every
        // registered channel or a NullPointerException is thrown.
        boolean cleanStart = !channel.attr(ChannelAttributes.PERSISTENT_SESSION).get();
        // The address the channel is connected from; null when the channel has no internet
        // address.
        String clientIp = ChannelUtils.getClientId(channel).orNull();
        String username = channel.attr(ChannelAttributes.USERNAME).get();
        byte[] password = channel.attr(ChannelAttributes.CERTIFICATE).get();
        // Presence alone decides hasPassword, so an empty byte array still counts as having a
        // password.
        boolean hasPassword = password != null;
        // PROTOCOL_VERSION and KEEP_ALIVE are dereferenced and unboxed without checks, so both
        // must be set on the channel.
        String protocolVersion = channel.attr(ChannelAttributes.PROTOCOL_VERSION).get().name();
        int keepAlive = channel.attr(ChannelAttributes.KEEP_ALIVE).get();
        // The accepting listener supplies port, bind address and readable name, and its type later
        // decides the tls flag.
        Listener listener = channel.attr(ChannelAttributes.LISTENER).get();
        int port = listener.getPort();
        String bindAddress = listener.getBindAddress();
        String listenerName = listener.readableName();
        Attribute<Boolean> proxyProtocolAttribute = channel.attr(ChannelAttributes.WEBSOCKET);
        // An unset attribute reads as false, which also means no TLVs are collected below.
        boolean proxyProtocol = (proxyProtocolAttribute.get() != null) ? proxyProtocolAttribute.get() : false;
        String proxySourceIp = channel.attr(ChannelAttributes.USER_NAME).get();
        // Must run after proxyProtocol is known, because it decides whether the channel's TLVs are
        // read at all.
        ImmutableList<ProxyTlv> proxyTlvs = getProxyTlvs(channel, proxyProtocol);
        Integer proxySourcePortValue = channel.attr(ChannelAttributes.RECEIVE_MAXIMUM).get();
        // Absent source and destination ports become 0.
        int proxySourcePort = (proxySourcePortValue != null) ? proxySourcePortValue : 0;
        String proxyDestinationIp = channel.attr(ChannelAttributes.WILL_TOPIC).get();
        Integer proxyDestinationPortValue = channel.attr(ChannelAttributes.TOPIC_ALIAS_MAXIMUM).get();
        int proxyDestinationPort = (proxyDestinationPortValue != null) ? proxyDestinationPortValue : 0;
        // Null when no certificate is attached or it cannot be encoded; no exception escapes.
        byte[] clientCertificate = getClientCertificate(channel);

        String cipherSuite = channel.attr(ChannelAttributes.AUTH_DATA).get();
        String tlsVersion = channel.attr(ChannelAttributes.AUTH_METHOD).get();
        int expiry = 0;
        // True only for TLS over TCP or TLS over websocket listeners; every other listener type
        // gives false.
        boolean tls = (listener instanceof TlsTcpListener) || listener instanceof TlsWebsocketListener;

        Long incomingLimitValue = channel.attr(ChannelAttributes.INCOMING_LIMIT).get();
        Long outgoingLimitValue = channel.attr(ChannelAttributes.OUTGOING_LIMIT).get();
        Long maxMessageSizeValue = channel.attr(ChannelAttributes.MAX_MESSAGE_SIZE).get();

        // A per-channel value overrides the global throttling setting; e.g. a channel with
        // INCOMING_LIMIT 1024 reports 1024, one without it reports throttling.incomingLimit().
        long incomingLimit = (incomingLimitValue != null) ? incomingLimitValue : throttling.incomingLimit();
        long outgoingLimit = (outgoingLimitValue != null) ? outgoingLimitValue : throttling.outgoingLimit();
        long maxMessageSize = (maxMessageSizeValue != null) ? maxMessageSizeValue : throttling.maxMessageSize();
        // timestamp and address come from the metrics component at build time, not from the
        // channel.
        long timestamp = metrics.getTimestamp();
        String address = metrics.getAddress().toString();

        // The stored message keyed by client id is used as the will; each will field is guarded
        // against null separately.
        StoredMessage will = messageStore.get(clientId);
        boolean hasWill = will != null;
        String topic = (will != null) ? will.getTopic(): null;
        int qos = (will != null) ? will.getQos().getQosNumber() : 0;
        boolean retain = (will != null) ? will.isRetain() : false;
        byte[] payload = (will != null) ? will.getPayload() : null;
        // Positional call with 32 arguments, expiry passed as 0 and clean as false; many
        // neighbours share a type, so a swapped argument would still compile.
        return new ConnectionDetails(cleanStart, clientIp, username, hasPassword, password, protocolVersion, keepAlive, port, bindAddress, listenerName, proxySourceIp, proxySourcePort, proxyDestinationIp, proxyDestinationPort, proxyTlvs, proxyProtocol, incomingLimit, outgoingLimit, maxMessageSize, 0, timestamp, address, tlsVersion, cipherSuite, clientCertificate, false, tls, topic, qos, retain, payload, hasWill);
    }

    /**
     * Returns the encoded form of the certificate stored on the channel, or null when none is
     * stored or encoding fails.
     */
    private byte[] getClientCertificate(final Channel channel) {
        SslClientCertificate sslClientCertificate = channel.attr(ChannelAttributes.SSL_CLIENT_CERTIFICATE).get();
        byte[] encodedCert;
        try {
            if (sslClientCertificate != null) {
                encodedCert = sslClientCertificate.certificate().getEncoded();
            } else {
                encodedCert = null;
            }
        } catch (CertificateEncodingException | NullPointerException ignored) {
            encodedCert = null;
        }
        return encodedCert;
    }

    /**
     * When proxyProtocol is true, PROXY_TLVS must be set on the channel, because a null
     * value makes the loop throw. The result is always a new immutable list, empty when the flag
     * is false.
     */
    private ImmutableList<ProxyTlv> getProxyTlvs(final Channel channel, boolean proxyProtocol) {
        final ImmutableList.Builder<ProxyTlv> proxyTlvs = ImmutableList.builder();

        if (proxyProtocol) {
            // Elements are copied one by one into the builder, so the result does not share the
            // attribute's collection.
            for (ProxyTlv tlv : channel.attr(ChannelAttributes.PROXY_TLVS).get()) {
                proxyTlvs.add(tlv);
            }
        }
        return proxyTlvs.build();
    }
}
