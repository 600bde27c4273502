package channels;

import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.annotations.Nullable;

import component.Component;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network channels of the clients connected to this broker, by client id. A channel leaves
 * the registry when it is closed.
 */
@Component
public class ChannelRegistry {

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    @Nullable
    public Channel getChannel(@NotNull final String clientId) {
        return channels.get(clientId);
    }

    @NotNull
    public Set<String> getAllClientIds() {
        return channels.keySet();
    }

    public void add(@NotNull final String clientId, @NotNull final Channel channel) {
        channels.put(clientId, channel);
        channel.closeFuture().addListener(future -> channels.remove(clientId, channel));
    }
}
