package util;

import com.hivemq.spi.security.SslClientCertificate;
import com.hivemq.spi.services.configuration.entity.Listener;

import io.netty.util.AttributeKey;

import java.util.List;

import proxy.ProxyTlv;

/**
 * The values the broker keeps on a client's channel. Each key's comment says what the client
 * detail view shows it as.
 */
public class ChannelAttributes {

    /**
     * The MQTT protocol versions a client can connect with.
     */
    public enum ProtocolVersion {
        MQTTv3_1, MQTTv3_1_1, MQTTv5
    }

    /** True when the client connected with clean session false. */
    public static final AttributeKey<Boolean> PERSISTENT_SESSION = AttributeKey.valueOf(ChannelAttributes.class, "PERSISTENT_SESSION");
    /** The user name of the CONNECT ("Username"). */
    public static final AttributeKey<String> USERNAME = AttributeKey.valueOf(ChannelAttributes.class, "USERNAME");
    /** The password bytes of the CONNECT ("Password"). */
    public static final AttributeKey<byte[]> CERTIFICATE = AttributeKey.valueOf(ChannelAttributes.class, "CERTIFICATE");
    /** "MQTT Version". */
    public static final AttributeKey<ProtocolVersion> PROTOCOL_VERSION = AttributeKey.valueOf(ChannelAttributes.class, "PROTOCOL_VERSION");
    /** Keep-alive in seconds. */
    public static final AttributeKey<Integer> KEEP_ALIVE = AttributeKey.valueOf(ChannelAttributes.class, "KEEP_ALIVE");
    /** The listener the client connected through. */
    public static final AttributeKey<Listener> LISTENER = AttributeKey.valueOf(ChannelAttributes.class, "LISTENER");
    /** True when the connection came through the PROXY protocol ("Proxy Protocol" section). */
    public static final AttributeKey<Boolean> WEBSOCKET = AttributeKey.valueOf(ChannelAttributes.class, "WEBSOCKET");
    /** PROXY protocol source IP ("Source IP/Port"). */
    public static final AttributeKey<String> USER_NAME = AttributeKey.valueOf(ChannelAttributes.class, "USER_NAME");
    /** PROXY protocol TLVs ("Additional TLVs"). */
    public static final AttributeKey<List<ProxyTlv>> PROXY_TLVS = AttributeKey.valueOf(ChannelAttributes.class, "PROXY_TLVS");
    /** PROXY protocol source port ("Source IP/Port"). */
    public static final AttributeKey<Integer> RECEIVE_MAXIMUM = AttributeKey.valueOf(ChannelAttributes.class, "RECEIVE_MAXIMUM");
    /** PROXY protocol destination IP ("Destination IP/Port"). */
    public static final AttributeKey<String> WILL_TOPIC = AttributeKey.valueOf(ChannelAttributes.class, "WILL_TOPIC");
    /** PROXY protocol destination port ("Destination IP/Port"). */
    public static final AttributeKey<Integer> TOPIC_ALIAS_MAXIMUM = AttributeKey.valueOf(ChannelAttributes.class, "TOPIC_ALIAS_MAXIMUM");
    /** TLS cipher suite ("Cipher Suite"). */
    public static final AttributeKey<String> AUTH_DATA = AttributeKey.valueOf(ChannelAttributes.class, "AUTH_DATA");
    /** TLS protocol version ("TLS Version"). */
    public static final AttributeKey<String> AUTH_METHOD = AttributeKey.valueOf(ChannelAttributes.class, "AUTH_METHOD");
    /** Bytes per second the client may send; unset means the broker's throttling setting. */
    public static final AttributeKey<Long> INCOMING_LIMIT = AttributeKey.valueOf(ChannelAttributes.class, "INCOMING_LIMIT");
    /** Bytes per second the client may receive; unset means the broker's throttling setting. */
    public static final AttributeKey<Long> OUTGOING_LIMIT = AttributeKey.valueOf(ChannelAttributes.class, "OUTGOING_LIMIT");
    /** Maximum message size; unset means the broker's throttling setting. */
    public static final AttributeKey<Long> MAX_MESSAGE_SIZE = AttributeKey.valueOf(ChannelAttributes.class, "MAX_MESSAGE_SIZE");
    /** The X.509 certificate the client presented. */
    public static final AttributeKey<SslClientCertificate> SSL_CLIENT_CERTIFICATE = AttributeKey.valueOf(ChannelAttributes.class, "SSL_CLIENT_CERTIFICATE");
}
