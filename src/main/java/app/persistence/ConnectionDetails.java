/*
 * Final-field snapshot of one client connection: credentials, protocol and keep-alive, listener,
 * PROXY protocol data, throttling limits, TLS data and the will message. It is filled once through
 * a 32-argument constructor and read through getters. ClientDetailsFactory is the caller shown,
 * passing expiry as 0 and clean as false. The byte arrays password, clientCertificate and payload
 * are stored and returned as given, so every holder shares the same arrays.
 */
package app.persistence;

import com.google.common.collect.ImmutableList;

import proxy.ProxyTlv;

/**
 * Data transfer object for {@link ConnectionInfo#setDetails(ConnectionDetails)}.
 */
public class ConnectionDetails {

    /**
     * Set by the factory as the inverse of the channel's persistent-session flag.
     */
    private final boolean cleanStart;
    private final String clientIp;
    private final String username;
    /**
     * True whenever password is non-null, an empty array included.
     */
    private final boolean hasPassword;
    private final byte[] password;
    /**
     * The name() of the channel's protocol version value.
     */
    private final String protocolVersion;
    private final int keepAlive;
    /**
     * port, bindAddress and listenerName all come from the listener that accepted the connection.
     */
    private final int port;
    private final String bindAddress;
    private final String listenerName;
    /**
     * Source and destination of a connection that came through the PROXY protocol.
     */
    private final String proxySourceIp;
    /**
     * Ports are 0 when the channel did not provide them.
     */
    private final int proxySourcePort;
    private final String proxyDestinationIp;
    private final int proxyDestinationPort;
    /**
     * The factory fills this only for channels that came through the PROXY protocol and passes an
     * empty list otherwise.
     */
    private final ImmutableList<ProxyTlv> proxyTlvs;
    /**
     * False when the channel lacks the flag; proxyTlvs is then empty.
     */
    private final boolean proxyProtocol;
    /**
     * Each limit is the per-channel value or, without one, the global throttling setting.
     */
    private final long incomingLimit;
    private final long outgoingLimit;
    private final long maxMessageSize;
    /**
     * The factory passes 0 here.
     */
    private final long expiry;
    /**
     * timestamp and address are taken from the metrics component when the object is built.
     */
    private final long timestamp;
    private final String address;
    private final String tlsVersion;
    private final String cipherSuite;
    /**
     * Encoded client certificate, or null when none was presented or encoding failed.
     */
    private final byte[] clientCertificate;
    private final boolean clean;
    /**
     * True only for connections accepted by a TLS TCP or TLS websocket listener.
     */
    private final boolean tls;
    /**
     * topic, qos, retain and payload come from the client's will message. They are null, 0,
     * false and null when hasWill is false.
     */
    private final String topic;
    private final int qos;
    private final boolean retain;
    private final byte[] payload;
    private final boolean hasWill;

    /**
     * Arguments are positional and several neighbours share a type, so the order here must match
     * the factory's call exactly.
     */
    public ConnectionDetails(boolean cleanStart, String clientIp, String username, boolean hasPassword, byte[] password, String protocolVersion, int keepAlive, int port, String bindAddress, String listenerName, String proxySourceIp, int proxySourcePort, String proxyDestinationIp, int proxyDestinationPort, ImmutableList<ProxyTlv> proxyTlvs, boolean proxyProtocol, long incomingLimit, long outgoingLimit, long maxMessageSize, long expiry, long timestamp, String address, String tlsVersion, String cipherSuite, byte[] clientCertificate, boolean clean, boolean tls, String topic, int qos, boolean retain, byte[] payload, boolean hasWill) {
        this.cleanStart = cleanStart;
        this.clientIp = clientIp;
        this.username = username;
        this.hasPassword = hasPassword;
        this.password = password;
        this.protocolVersion = protocolVersion;
        this.keepAlive = keepAlive;
        this.port = port;
        this.bindAddress = bindAddress;
        this.listenerName = listenerName;
        this.proxySourceIp = proxySourceIp;
        this.proxySourcePort = proxySourcePort;
        this.proxyDestinationIp = proxyDestinationIp;
        this.proxyDestinationPort = proxyDestinationPort;
        this.proxyTlvs = proxyTlvs;
        this.proxyProtocol = proxyProtocol;
        this.incomingLimit = incomingLimit;
        this.outgoingLimit = outgoingLimit;
        this.maxMessageSize = maxMessageSize;
        this.expiry = expiry;
        this.timestamp = timestamp;
        this.address = address;
        this.tlsVersion = tlsVersion;
        this.cipherSuite = cipherSuite;
        this.clientCertificate = clientCertificate;
        this.clean = clean;
        this.tls = tls;
        this.topic = topic;
        this.qos = qos;
        this.retain = retain;
        this.payload = payload;
        this.hasWill = hasWill;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getUsername() {
        return username;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public byte[] getPassword() {
        return password;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public String getListenerName() {
        return listenerName;
    }

    public String getProxySourceIp() {
        return proxySourceIp;
    }

    public int getProxySourcePort() {
        return proxySourcePort;
    }

    public String getProxyDestinationIp() {
        return proxyDestinationIp;
    }

    public int getProxyDestinationPort() {
        return proxyDestinationPort;
    }

    public ImmutableList<ProxyTlv> getProxyTlvs() {
        return proxyTlvs;
    }

    public boolean isProxyProtocol() {
        return proxyProtocol;
    }

    public long getIncomingLimit() {
        return incomingLimit;
    }

    public long getOutgoingLimit() {
        return outgoingLimit;
    }

    public long getMaxMessageSize() {
        return maxMessageSize;
    }

    public long getExpiry() {
        return expiry;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAddress() {
        return address;
    }

    public String getTlsVersion() {
        return tlsVersion;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    public byte[] getClientCertificate() {
        return clientCertificate;
    }

    public boolean isClean() {
        return clean;
    }

    public boolean isTls() {
        return tls;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isHasWill() {
        return hasWill;
    }

}
