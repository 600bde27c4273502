package app.help;

import app.persistence.ClientData;
import app.persistence.ClientPersistence;
import app.persistence.ConnectionDetails;

import attributes.ClientRecord;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import dashboard.TestUi;

import host.TestBroker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;

import session.ClientService;
import session.SharedSubscriptionChecker;

import store.ClientSessionStore;

import webui.MainUI;
import webui.controls.DownloadButton;
import webui.controls.RemoveSubscriptionButton;

import util.ExpiryCheck;

import widgets.HelpButton;

import static host.TestBroker.button;
import static host.TestBroker.find;
import static host.TestBroker.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClientDetailTest {

    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBszCCAVmgAwIBAgIUQJYHuaV0wcdLQvBlTwAUkcieqd0wCgYIKoZIzj0EAwIw\n"
            + "LzEQMA4GA1UEAwwHY2xpZW50MTENMAsGA1UECgwEVGVzdDEMMAoGA1UECwwDRGV2\n"
            + "MB4XDTI2MTIxNzExMDEwOVoXDTM2MTIxNDExMDEwOVowLzEQMA4GA1UEAwwHY2xp\n"
            + "ZW50MTENMAsGA1UECgwEVGVzdDEMMAoGA1UECwwDRGV2MFkwEwYHKoZIzj0CAQYI\n"
            + "KoZIzj0DAQcDQgAEI2gVedXCwkt/m8Pg9bb+O2JWPAQCYK4wD6XhtnmCkgbqPq6F\n"
            + "k3MPz1KYsS8xMhnF9TSRhyx9NeOa9yiByiDqCaNTMFEwHQYDVR0OBBYEFL2DXHQE\n"
            + "uGt25X4A/voKK7juUtuZMB8GA1UdIwQYMBaAFL2DXHQEuGt25X4A/voKK7juUtuZ\n"
            + "MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgedopSzXsUqBNmEoZ\n"
            + "L9yoL6b04lX7U/uhtOy8xMYyXTQCIQCvmTfP+RAfa4cmJZTcVFbuaF+SLg9vDMlb\n"
            + "DpViklFG6g==\n-----END CERTIFICATE-----\n";

    private TestBroker broker;
    private ClientPersistence persistence;

    @Before
    public void setUp() throws Exception {
        broker = new TestBroker();
        persistence = broker.injector.getInstance(ClientPersistence.class);
        final File cert = Files.createTempFile("client", ".pem").toFile();
        Files.write(cert.toPath(), PEM.getBytes(StandardCharsets.US_ASCII));
        broker.run("connect c1 user=bob password=secret ip=10.1.2.3 clean=false keepalive=30 listener=tls tls=TLSv1.2 cipher=TLS_AES_128_GCM_SHA256 cert="
                + cert + " will.topic=last/will will.qos=1 will.payload=bye proxy.src=192.0.2.1:4000 proxy.dst=192.0.2.2:1883"
                + " proxy.tlv=PP2_TYPE_AUTHORITY:example.org limit.in=100");
        broker.run("subscribe c1 a/b 1");
        broker.run("subscribe c1 $share:g1:x/y 2");
    }

    @Test
    public void opensConnectedDisconnectedAndUnknownClients() throws Exception {
        final String node = broker.injector.getInstance(config.InstanceIdentity.class).getNodeId();
        has(open("c1"), "connected, clean session = false", "Disconnect Client", "c1", "Connected since", "false", "unlimited", "0 messages",
                "10.1.2.3", "bob", "******", "(show password)", "MQTTv3_1_1", "30 seconds", "TLS TCP Listener at 127.0.0.1:8883", node,
                "TLSv1.2", "TLS_AES_128_GCM_SHA256", "present", "last/will", "1 - at least once", "3 bytes", "100 bytes",
                "268,435,456 bytes", "192.0.2.1:4000", "192.0.2.2:1883", "(show TLVs)", "a/b", "x/y", "g1", "2 - exactly once");

        broker.run("disconnect c1");
        assertFalse(has(open("c1"), "disconnected, clean session = false", "Disconnected since", "no connection information available")
                .contains("Disconnect Client"));
        has(open("nöbody"), "nöbody", "Client not found", "There is no session information available for this client-ID");

        broker.run("connect c2");
        broker.run("disconnect c2");
        assertSame("a clean session ends with its connection", ClientData.EMPTY, persistence.getClientData("c2").get());
    }

    @Test
    public void helpButtonsAndValuePopups() throws Exception {
        final ClientDetailView view = open("c1");
        TestUi.locked(view.getUI(), () -> {
            has(popup(find(find(view, SessionInfoPanel.class).get(0), HelpButton.class).get(0)), "Help: Session");
            final Window password = popup(button(view, "(show password)"));
            final TextArea text = find(password, TextArea.class).get(0);
            assertEquals("secret", text.getValue());
            find(password, ComboBox.class).get(0).setValue("Hexadecimal");
            assertEquals("73 65 63 72 65 74 ", text.getValue());
            find(password, ComboBox.class).get(0).setValue("Binary");
            assertTrue(text.getValue().startsWith("01110011 01100101 "));
            final StreamResource download = (StreamResource) ((FileDownloader) find(password, DownloadButton.class).get(0).getExtensions().iterator().next()).getFileDownloadResource();
            assertEquals("password.dat", download.getFilename());
            assertEquals("secret", new String(ByteStreams.toByteArray(download.getStream().getStream()), StandardCharsets.UTF_8));

            final List<String> certificate = has(popup(button(view, "(show certificate)")), "client1", "Basic Constraints");
            assertEquals("3", certificate.get(certificate.indexOf("X.509 Version") + 1));
            has(popup(button(view, "(show TLVs)")), "PP2_TYPE_AUTHORITY", "example.org");
            return null;
        });
    }

    @Test
    public void twoClientsReadAtOnceKeepTheirOwnConnections() throws Exception {
        // two admins opening the pages of two clients at the same time
        broker.run("connect c2 user=eve");
        final ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            final long end = System.currentTimeMillis() + 1000;
            final Future<?> c2 = other.submit(() -> {
                while (System.currentTimeMillis() < end) {
                    assertNull(persistence.getClientData("c2").get().getConnection().getDetails().getClientCertificate());
                }
                return null;
            });
            while (System.currentTimeMillis() < end && !c2.isDone()) {
                final ConnectionDetails c1 = persistence.getClientData("c1").get().getConnection().getDetails();
                assertTrue(c1.getClientCertificate() != null && c1.getProxyTlvs().size() == 1);
            }
            c2.get();
        } finally {
            other.shutdownNow();
        }
    }

    @Test
    public void disconnectsWithAndWithoutWill() throws Exception {
        final List<Boolean> preventWill = new ArrayList<>();
        broker = new TestBroker(new HashMap<>(), binder -> binder.bind(ClientService.class).toInstance((id, prevent) -> {
            preventWill.add(prevent);
            return Futures.immediateFuture(true);
        }));
        for (final String clientId : ImmutableList.of("c1", "c2")) {
            final boolean will = clientId.equals("c1");
            broker.run("connect " + clientId + (will ? " will.topic=gone" : ""));
            final ClientDetailView view = open(clientId);
            TestUi.locked(view.getUI(), () -> {
                final Window window = popup(button(view, "Disconnect Client"));
                final CheckBox publishWill = find(window, CheckBox.class).get(0);
                assertTrue(publishWill.isEnabled() == will && publishWill.getValue() == will);
                button(window, "Disconnect").click();
                return null;
            });
        }
        assertEquals(ImmutableList.of(false, true), preventWill);
    }

    @Test
    public void addsAndRemovesSubscriptions() throws Exception {
        final ClientDetailView view = open("c1");
        TestUi.locked(view.getUI(), () -> {
            final SubscriptionsPanel single = find(view, SubscriptionsPanel.class).get(0);
            final TextField topic = find(single, TextField.class).get(0);
            topic.setValue("a/#/c");
            button(single, "Add Subscription").click();
            assertTrue(texts(single).contains("Topic not valid !"));
            topic.setValue("c/d");
            find(single, ComboBox.class).get(0).setValue(HelpPopups.QosLevel.QOS_2);
            button(single, "Add Subscription").click();

            final SharedSubscriptionsPanel shared = find(view, SharedSubscriptionsPanel.class).get(0);
            find(shared, TextField.class).get(0).setValue("e/f");
            button(shared, "Add Subscription").click();
            assertTrue(texts(shared).contains("Shared Group may not be empty !"));
            find(shared, TextField.class).get(1).setValue("g2");
            button(shared, "Add Subscription").click();

            button(popup(find(single, RemoveSubscriptionButton.class).get(0)), "Unsubscribe").click();
            return null;
        });
        final ImmutableSet<Topic> topics = persistence.getClientData("c1").get().getSession().getSessionDetails().getSubscriptions();
        assertEquals(ImmutableSet.of("$share:g1:x/y", "c/d", "$share:g2:e/f"), topicNames(topics));
        assertEquals(QoS.EXACTLY_ONCE, topics.asList().get(topics.asList().indexOf(new Topic("c/d", null))).getQoS());
    }

    @Test
    public void expiryAndSharedSubscriptionRules() throws Exception {
        assertFalse(ExpiryCheck.isExpired(new ClientRecord(true, false, "n", 10), 60_000));
        assertTrue(ExpiryCheck.isExpired(new ClientRecord(false, false, "n", 10), 10_001));
        assertFalse(ExpiryCheck.isExpired(new ClientRecord(false, false, "n", 10), 10_000));
        assertFalse(ExpiryCheck.isExpired(new ClientRecord(false, false, "n", -1), Long.MAX_VALUE));
        broker.injector.getInstance(ClientSessionStore.class).putClient("old", new ClientRecord(false, false, "n", 10), System.currentTimeMillis() - 20_000);
        assertSame(ClientData.EMPTY, persistence.getClientData("old").get());

        final SharedSubscriptionChecker checker = new SharedSubscriptionChecker();
        final SharedSubscriptionChecker.SharedSubscription shared = checker.findSharedSubscription("$share:group:a/b:c");
        assertEquals("group", shared.getSharedGroup());
        assertEquals("a/b:c", shared.getTopic());
        for (final String notShared : ImmutableList.of("a/b", "$share::a", "$share:g:", "$share:g", "$SYS/x")) {
            assertNull(notShared, checker.findSharedSubscription(notShared));
        }
        assertTrue(app.topic.TopicValidator.isValid("a/+/#"));
        for (final String invalid : ImmutableList.of("", "a/b#", "a/#/b", "a+/b", "a\u0000")) {
            assertFalse(invalid, app.topic.TopicValidator.isValid(invalid));
        }
    }

    /** The page of the client as the navigator opens it, once its content has loaded. */
    private ClientDetailView open(final String clientId) throws Exception {
        final MainUI ui = TestUi.open(broker.injector, "ClientDetail/" + BaseEncoding.base64Url().encode(clientId.getBytes(StandardCharsets.UTF_8)), true);
        final ClientDetailView view = TestUi.locked(ui, () -> (ClientDetailView) TestUi.view(ui));
        TestUi.await(ui, () -> texts(view).contains("Session Information"));
        return view;
    }

    private static Window popup(final Button button) {
        button.click();
        return Iterables.getLast(button.getUI().getWindows());
    }

    /** The texts under root, read holding the session lock, which hold the expected ones. */
    private static List<String> has(final Component root, final String... expected) throws Exception {
        final List<String> texts = TestUi.locked(root.getUI(), () -> texts(root));
        for (final String text : expected) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        return texts;
    }

    private static ImmutableSet<String> topicNames(final ImmutableSet<Topic> topics) {
        final ImmutableSet.Builder<String> names = ImmutableSet.builder();
        for (final Topic topic : topics) {
            names.add(topic.getTopic());
        }
        return names.build();
    }
}
