package app.persistence;

import com.google.common.collect.ImmutableList;

import proxy.ProxyTlv;

/**
 * Data transfer object for {@link ConnectionInfo#setDetails(ConnectionDetails)}.
 */
public class ConnectionDetails {

    /**
     * Field order matches constructor parameter order. ClientDetailsFactory passes all 32 values
     * by position, and many neighbours share a type, so a swapped pair still compiles.
     */
    private final boolean cleanStart;
    private final String clientId;
    private final String username;
    private final boolean hasCertificate;
    private final byte[] certificate;
    private final String protocolVersion;
    private final int keepAlive;
    private final int port;
    private final String bindAddress;
    private final String listenerName;
    /**
     * Kept apart from username. The factory fills them from two different channel attributes,
     * USERNAME and USER_NAME.
     */
    private final String userName;
    private final int receiveMaximum;
    private final String willTopic;
    private final int topicAliasMaximum;
    /**
     * Holds proxy TLVs. The factory fills this only for websocket channels and passes an empty
     * list otherwise.
     */
    private final ImmutableList<ProxyTlv> subscriptions;
    private final boolean websocket;
    /**
     * The factory uses the channel's own value when set and falls back to the throttling
     * configuration otherwise.
     */
    private final long incomingLimit;
    private final long outgoingLimit;
    private final long maxMessageSize;
    /**
     * ClientDetailsFactory passes 0 for expiry and false for clean.
     */
    private final long expiry;
    private final long timestamp;
    private final String address;
    private final String authMethod;
    private final String authData;
    /**
     * Null when there is no SSL client certificate or when encoding it failed.
     */
    private final byte[] clientCertificate;
    private final boolean clean;
    private final boolean tls;
    /**
     * topic, qos, retain and payload come from the client's stored message. They are null, 0,
     * false and null when hasQueuedMessage is false.
     */
    private final String topic;
    private final int qos;
    private final boolean retain;
    private final byte[] payload;
    private final boolean hasQueuedMessage;

    /**
     * Arrays and the list are stored as given, not copied.
     */
    public ConnectionDetails(boolean cleanStart, String clientId, String username, boolean hasCertificate, byte[] certificate, String protocolVersion, int keepAlive, int port, String bindAddress, String listenerName, String userName, int receiveMaximum, String willTopic, int topicAliasMaximum, ImmutableList<ProxyTlv> subscriptions, boolean websocket, long incomingLimit, long outgoingLimit, long maxMessageSize, long expiry, long timestamp, String address, String authMethod, String authData, byte[] clientCertificate, boolean clean, boolean tls, String topic, int qos, boolean retain, byte[] payload, boolean hasQueuedMessage) {
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.username = username;
        this.hasCertificate = hasCertificate;
        this.certificate = certificate;
        this.protocolVersion = protocolVersion;
        this.keepAlive = keepAlive;
        this.port = port;
        this.bindAddress = bindAddress;
        this.listenerName = listenerName;
        this.userName = userName;
        this.receiveMaximum = receiveMaximum;
        this.willTopic = willTopic;
        this.topicAliasMaximum = topicAliasMaximum;
        this.subscriptions = subscriptions;
        this.websocket = websocket;
        this.incomingLimit = incomingLimit;
        this.outgoingLimit = outgoingLimit;
        this.maxMessageSize = maxMessageSize;
        this.expiry = expiry;
        this.timestamp = timestamp;
        this.address = address;
        this.authMethod = authMethod;
        this.authData = authData;
        this.clientCertificate = clientCertificate;
        this.clean = clean;
        this.tls = tls;
        this.topic = topic;
        this.qos = qos;
        this.retain = retain;
        this.payload = payload;
        this.hasQueuedMessage = hasQueuedMessage;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isHasCertificate() {
        return hasCertificate;
    }

    /**
     * Returns the stored array itself, so writes to it show up in this object.
     */
    public byte[] getCertificate() {
        return certificate;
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

    public String getUserName() {
        return userName;
    }

    public int getReceiveMaximum() {
        return receiveMaximum;
    }

    public String getWillTopic() {
        return willTopic;
    }

    public int getTopicAliasMaximum() {
        return topicAliasMaximum;
    }

    public ImmutableList<ProxyTlv> getSubscriptions() {
        return subscriptions;
    }

    public boolean isWebsocket() {
        return websocket;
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

    public String getAuthMethod() {
        return authMethod;
    }

    public String getAuthData() {
        return authData;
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

    public boolean isHasQueuedMessage() {
        return hasQueuedMessage;
    }

}
