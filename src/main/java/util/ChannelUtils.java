package util;

import com.google.common.base.Optional;
import com.hivemq.spi.annotations.NotNull;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ChannelUtils {

    /**
     * The IP address the client connects from (shown as "Client IP"), absent when the channel has
     * no internet address.
     */
    @NotNull
    public static Optional<String> getClientId(@NotNull final Channel channel) {
        final SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null) {
            return Optional.of(((InetSocketAddress) address).getAddress().getHostAddress());
        }
        return Optional.absent();
    }
}
