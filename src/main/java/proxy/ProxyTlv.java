package proxy;

import io.netty.handler.codec.haproxy.HAProxyTLV;

/**
 * One additional TLV of a PROXY protocol v2 header.
 */
public class ProxyTlv {

    private final HAProxyTLV.Type type;
    private final byte[] value;

    public ProxyTlv(final HAProxyTLV.Type type, final byte[] value) {
        this.type = type;
        this.value = value;
    }

    public HAProxyTLV.Type getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
