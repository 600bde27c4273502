package publish;

import static org.junit.Assert.assertEquals;

import app.webinterface.ProjectModule;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Guice;
import com.google.inject.Injector;

import config.ConfigReader;

import host.HostModule;
import host.HostPersistence;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import transport.ClusterRequestSender;
import transport.RequestHandlerRegistry;

public class StringSetMergerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void collectsTheNodesStringSetsOfABroadcastWithoutNulls() throws Exception {
        final Injector injector = Guice.createInjector(new HostModule(new ConfigReader(ImmutableMap.of(
                "broker.home", folder.getRoot().getPath(), "node.id", "A"))), new ProjectModule());
        injector.getInstance(RequestHandlerRegistry.class).register(String.class,
                (request, sender) -> Futures.immediateFuture(new HashSet<>(Arrays.asList(sender + "-1", null, "both"))));
        final ClusterRequestSender sender = injector.getInstance(ClusterRequestSender.class);

        final Set<String> merged = new HashSet<>(Arrays.asList("local", "both"));
        sender.broadcastRequest("clients", Set.class, answer -> (Set) answer, true, new StringSetMerger(merged)).get(10, TimeUnit.SECONDS);
        assertEquals(ImmutableSet.of("local", "both", "A-1"), merged);

        final Set<String> aggregated = new HashSet<>();
        sender.broadcastRequest("clients", Set.class, answer -> (Set) answer, true, new StringSetAggregator(aggregated)).get(10, TimeUnit.SECONDS);
        new StringSetAggregator(aggregated).merge("B", null);
        assertEquals(ImmutableSet.of("both", "A-1"), aggregated);
        injector.getInstance(HostPersistence.class).shutdown();
    }
}
