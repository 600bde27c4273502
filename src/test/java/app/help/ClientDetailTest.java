package app.help;

import app.persistence.ClientData;
import app.persistence.ClientPersistence;
import app.persistence.ConnectionDetails;
import app.ui.clients.DisconnectClientPopup;

import attributes.ClientRecord;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.hivemq.spi.message.QoS;
import com.hivemq.spi.message.Topic;
import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import host.TestBroker;

import io.netty.handler.codec.haproxy.HAProxyTLV;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.Certificate;
import org.junit.Before;
import org.junit.Test;

import session.ClientService;
import session.SharedSubscriptionChecker;

import store.ClientSessionStore;

import subscriptions.SubscriptionStore;

import webui.controls.DownloadButton;
import webui.controls.RemoveSubscriptionButton;

import util.ExpiryCheck;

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
    private final HelpPopups popups = new HelpPopups();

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
        ClientData data = persistence.getClientData("c1").get();
        assertTrue(data.getSession().isPresent() && data.getConnection().isConnected());
        final String node = broker.injector.getInstance(config.InstanceIdentity.class).getNodeId();
        has(new SessionInfoPanel(data.getSession().getSessionDetails(), popups), "c1", "Connected since", "false", "unlimited", "0 messages");
        has(new ConnectionInfoPanel(data, popups), "10.1.2.3", "bob", "******", "(show password)",
                "MQTTv3_1_1", "30 seconds", "TLS TCP Listener at 127.0.0.1:8883", node);
        has(new TlsInfoLayout(data.getConnection(), popups), "TLSv1.2", "TLS_AES_128_GCM_SHA256", "present",
                "last/will", "1 - at least once", "false", "3 bytes");
        has(new RestrictionsInfoLayout(data.getConnection(), popups), "100 bytes", "unlimited",
                "268,435,456 bytes", "192.0.2.1:4000", "192.0.2.2:1883", "(show TLVs)");
        final Map<String, List<Topic>> groups = popups.groupSubscriptions(data.getSession().getSessionDetails().getSubscriptions(), new SharedSubscriptionChecker());
        final AsyncSubscriptionStore store = broker.injector.getInstance(AsyncSubscriptionStore.class);
        has(new SubscriptionsPanel(groups.get("Single"), "c1", store, popups), "a/b", "1 - at least once");
        has(new SharedSubscriptionsPanel(groups.get("Shared"), "c1", store, new SharedSubscriptionChecker(), popups), "x/y", "g1", "2 - exactly once");

        broker.run("disconnect c1");
        data = persistence.getClientData("c1").get();
        assertTrue(data.getSession().isPresent() && !data.getSession().getSessionDetails().isActive() && !data.getConnection().isConnected());
        assertTrue(texts(new SessionInfoPanel(data.getSession().getSessionDetails(), popups)).contains("Disconnected since"));
        assertTrue(texts(new ConnectionInfoPanel(data, popups)).contains("no connection information available"));

        assertSame(ClientData.EMPTY, persistence.getClientData("nobody").get());
        broker.run("connect c2");
        broker.run("disconnect c2");
        assertSame("a clean session ends with its connection", ClientData.EMPTY, persistence.getClientData("c2").get());
    }

    @Test
    public void helpButtonsAndValuePopups() throws Exception {
        final UI ui = TestBroker.ui();
        popups.setUi(ui);
        final ConnectionDetails details = persistence.getClientData("c1").get().getConnection().getDetails();
        ui.setContent(popups.sessionHelp());
        ((com.vaadin.ui.Button) ui.getContent()).click();
        has(ui.getWindows().iterator().next(), "Help: Session");

        final Window password = popups.showBytesPopup("Password", details.getCertificate());
        ui.setContent(popups.createValueField(true, "(show password)", "******", password));
        button(ui.getContent(), "(show password)").click();
        assertTrue(ui.getWindows().contains(password));
        final TextArea text = find(password, TextArea.class).get(0);
        assertEquals("secret", text.getValue());
        find(password, ComboBox.class).get(0).setValue("Hexadecimal");
        assertEquals("73 65 63 72 65 74 ", text.getValue());
        find(password, ComboBox.class).get(0).setValue("Binary");
        assertTrue(text.getValue().startsWith("01110011 01100101 "));
        final StreamResource download = (StreamResource) ((FileDownloader) find(password, DownloadButton.class).get(0).getExtensions().iterator().next()).getFileDownloadResource();
        assertEquals("password.dat", download.getFilename());
        assertEquals("secret", new String(ByteStreams.toByteArray(download.getStream().getStream()), StandardCharsets.UTF_8));

        final List<String> certificate = texts(popups.showCertificatePopup(Certificate.getInstance(details.getClientCertificate())));
        assertTrue(certificate.toString(), certificate.contains("client1") && certificate.contains("Basic Constraints"));
        final List<String> tlvs = texts(popups.showProxyTlvPopup(details.getSubscriptions()));
        assertTrue(tlvs.contains("PP2_TYPE_AUTHORITY") && tlvs.contains("example.org"));
        assertEquals(HAProxyTLV.Type.PP2_TYPE_AUTHORITY, details.getSubscriptions().get(0).getType());
    }

    @Test
    public void disconnectsWithAndWithoutWill() throws Exception {
        broker.run("connect c2 will.topic=gone");
        final ClientService service = broker.injector.getInstance(ClientService.class);
        final List<Boolean> preventWill = new ArrayList<>();
        final ClientService recorder = (id, prevent) -> {
            preventWill.add(prevent);
            return service.disconnectClient(id, prevent);
        };
        for (final String clientId : ImmutableList.of("c1", "c2")) {
            final UI ui = TestBroker.ui();
            new DisconnectClientPopup(ui, clientId, false, true, recorder).buttonClick(null);
            final Window window = ui.getWindows().iterator().next();
            final CheckBox publishWill = find(window, CheckBox.class).get(0);
            assertTrue(publishWill.isEnabled() && publishWill.getValue());
            publishWill.setValue(clientId.equals("c1"));
            button(window, "Disconnect").click();
        }
        assertEquals(ImmutableList.of(false, true), preventWill);
        assertFalse(persistence.getClientData("c1").get().getConnection().isConnected());
        assertNull(broker.injector.getInstance(messages.MessageStore.class).get("c2"));
    }

    @Test
    public void addsAndRemovesSubscriptions() throws Exception {
        final AsyncSubscriptionStore store = broker.injector.getInstance(AsyncSubscriptionStore.class);
        final UI ui = TestBroker.ui();
        final SubscriptionsPanel single = new SubscriptionsPanel(new ArrayList<>(), "c1", store, popups);
        ui.setContent(single);
        final TextField topic = find(single, TextField.class).get(0);
        topic.setValue("a/#/c");
        button(single, "Add Subscription").click();
        assertTrue(texts(single).contains("Topic not valid !"));
        topic.setValue("c/d");
        find(single, ComboBox.class).get(0).setValue(HelpPopups.QosLevel.QOS_2);
        button(single, "Add Subscription").click();

        final SharedSubscriptionsPanel shared = new SharedSubscriptionsPanel(new ArrayList<>(), "c1", store, new SharedSubscriptionChecker(), popups);
        ui.setContent(shared);
        find(shared, TextField.class).get(0).setValue("e/f");
        button(shared, "Add Subscription").click();
        assertTrue(texts(shared).contains("Shared Group may not be empty !"));
        find(shared, TextField.class).get(1).setValue("g2");
        button(shared, "Add Subscription").click();

        final ImmutableSet<Topic> topics = persistence.getClientData("c1").get().getSession().getSessionDetails().getSubscriptions();
        assertEquals(ImmutableSet.of("a/b", "$share:g1:x/y", "c/d", "$share:g2:e/f"), topicNames(topics));
        assertEquals(QoS.EXACTLY_ONCE, topics.asList().get(topics.asList().indexOf(new Topic("c/d", null))).getQoS());

        final SubscriptionsPanel listed = new SubscriptionsPanel(ImmutableList.of(new Topic("a/b", QoS.AT_LEAST_ONCE)), "c1", store, popups);
        ui.setContent(listed);
        find(listed, RemoveSubscriptionButton.class).get(0).click();
        final Window confirm = ui.getWindows().iterator().next();
        button(confirm, "Unsubscribe").click();
        assertFalse(topicNames(broker.injector.getInstance(SubscriptionStore.class).getSubscriptions("c1").getTopics()).contains("a/b"));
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

    private static void has(final Component root, final String... expected) {
        final List<String> texts = texts(root);
        for (final String text : expected) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }

    private static ImmutableSet<String> topicNames(final ImmutableSet<Topic> topics) {
        final ImmutableSet.Builder<String> names = ImmutableSet.builder();
        for (final Topic topic : topics) {
            names.add(topic.getTopic());
        }
        return names.build();
    }
}
