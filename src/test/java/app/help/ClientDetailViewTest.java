package app.help;

import app.persistence.ClientPersistence;
import app.util.EventDispatcher;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.UI;

import dashboard.TestUi;

import host.TestBroker;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import session.ClientService;
import session.SharedSubscriptionChecker;

import static host.TestBroker.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClientDetailViewTest {

    private static List<String> open(final TestBroker broker, final String clientId) throws Exception {
        final ClientDetailView view = new ClientDetailView(null, null, new EventDispatcher(), MoreExecutors.newDirectExecutorService(),
                MoreExecutors.newDirectExecutorService(), new HelpPopups(), broker.injector.getInstance(ClientPersistence.class),
                broker.injector.getInstance(ClientService.class), broker.injector.getInstance(AsyncSubscriptionStore.class), new SharedSubscriptionChecker());
        final UI ui = TestBroker.ui();
        // The view adds its content under the session lock, which this thread keeps.
        final VaadinSession session = TestUi.session();
        session.lock();
        ui.setSession(session);
        ui.setContent(view);
        final String location = "http://127.0.0.1/#!ClientDetail/" + BaseEncoding.base64Url().encode(clientId.getBytes(StandardCharsets.UTF_8));
        ui.getPage().init((VaadinRequest) Proxy.newProxyInstance(VaadinRequest.class.getClassLoader(), new Class<?>[]{VaadinRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "v-loc".equals(args[0]) ? location : null));
        // As the view is entered: its header is its composition root while the content loads.
        new CustomComponent(view.createHeader());
        final List<String> texts = texts((Component) view.loadContent().get());
        assertTrue(texts.contains(clientId));
        return texts;
    }

    @Test
    public void opensConnectedDisconnectedAndUnknownClients() throws Exception {
        final TestBroker broker = new TestBroker();
        broker.run("connect Bäckerei-1 clean=false user=bob");
        broker.run("subscribe Bäckerei-1 a/b 1");
        List<String> texts = open(broker, "Bäckerei-1");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("connected, clean session = false", "Disconnect Client", "Session Information",
                "bob", "a/b", "Shared Subscriptions", "connected, clean-session = false")));
        broker.run("disconnect Bäckerei-1");
        texts = open(broker, "Bäckerei-1");
        assertTrue(texts.contains("disconnected, clean session = false"));
        assertFalse(texts.contains("Disconnect Client"));
        texts = open(broker, "nobody");
        assertTrue(texts.contains("Client not found") && texts.contains("There is no session information available for this client-ID"));
    }
}
