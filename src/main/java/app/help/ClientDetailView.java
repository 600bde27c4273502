/*
 * Builds the detail page for one client whose id is base64url-encoded in the URI fragment.
 * loadContent decodes the id on the background executor, asks ClientPersistence for the client's
 * data, and handles the answer in ClientLoadCallback on the UI executor. The callback copies
 * session and connection facts into fields, builds the header, session panels and subscription
 * panels into contentLayout, then attaches it to the root layout under the Vaadin session lock and
 * completes the future with root. The build methods read those fields, so they must run only after
 * the callback has set them.
 */
package app.help;

import app.persistence.ClientData;
import app.persistence.ClientPersistence;
import app.persistence.ConnectionDetails;
import app.persistence.SessionDetails;
import app.ui.clients.DisconnectClientPopup;
import app.util.EventDispatcher;
import app.view.AbstractView;
import app.web.ContentLoader;
import app.webinterface.executor.FrontendExecutor;
import app.webinterface.executor.WebinterfaceExecutor;
import session.ClientService;
import session.SharedSubscriptionChecker;
import widgets.HeaderBar;
import widgets.HelpButton;
import widgets.HorizontalRule;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.services.AsyncClientService;
import com.hivemq.spi.services.AsyncSubscriptionStore;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client detail page. This page is displayed, if more information shall be shown for a specific client.
 * Depending on the available session and connection information, the shown information may vary:
 *      - no session information available:
 *          The client is shown as not found
 *      - session information available:
 *          Session, connection, TLS, restriction and subscription information are shown. The client is shown as
 *          connected if it is active and connection information is known. A disconnect button is only offered
 *          if connection information is known
 */
public class ClientDetailView extends AbstractView {
    /**
     * Used only to record id decoding failures, at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(ClientDetailView.class);

    /**
     * Executor on which ClientLoadCallback runs, so content building and component changes happen
     * there; the same executor is handed to the base view.
     */
    private final ListeningExecutorService uiExecutor;
    /**
     * Executor that runs the first part of loadContent: root layout creation, content layout setup
     * and id decoding.
     */
    private final ListeningExecutorService backgroundExecutor;

    /**
     * View id of this view
     */
    public static final String VIEW_ID = "ClientDetail";

    private static final String TITLE = "Client Detail";
    private static final String TITLE_STYLE = "hmq-title";
    /**
     * Keys used to pick the shared and single subscription lists out of the map that
     * support.groupSubscriptions returns; package-private, so other classes in this package can
     * use the same keys.
     */
    static final String SHARED_KEY = "Shared";
    static final String SINGLE_KEY = "Single";

    /**
     * The root layout for this view
     */
    private CssLayout root;

    /**
     * The content layout for this view
     */
    private VerticalLayout contentLayout;

    /**
     * The layout shown while the content is loading
     */
    private VerticalLayout loadingLayout;
    /**
     * The ClientData object
     */
    private ClientData clientInfo;

    /**
     * The session information
     */
    private SessionDetails client;
    /**
     * Flag for marking if the queried client is present (that means if it has a session available)
     */
    private boolean clientPresent;
    /**
     * The connection information
     */
    private ConnectionDetails connectionInfo;
    /**
     * Flag for marking if the queried client has a connection information available
     */
    private boolean connectionKnown;
    /**
     * The queried clientId
     */
    private String clientId;

    /**
     * Help supporter for creating layout elements. These are helper methods for the client detail view
     */
    private final HelpPopups support;


    /**
     * Loader for loading the client information
     */
    private final ClientPersistence loader;

    /**
     * Client service for disconnecting clients
     */
    private final AsyncClientService clientService;

    /**
     * Subscription store for fetching information about shared/not shared subscriptions
     */
    private final AsyncSubscriptionStore subscriptionStore;

    /**
     * Shared subscription checker for filtering shared subscriptions
     */
    private final SharedSubscriptionChecker sharedSubscriptionChecker;

    /**
     * Stores the injected collaborators and registers this view with the event dispatcher; the
     * AsyncClientService field is filled from the ClientService argument.
     */
    @Inject
    ClientDetailView(final HeaderBar headerBar, final ContentLoader contentLoader, final EventDispatcher eventBus,
                     @FrontendExecutor final ListeningExecutorService backgroundExecutor, @WebinterfaceExecutor final ListeningExecutorService uiExecutor, final HelpPopups support, final ClientPersistence loader,
                     final ClientService clientService, final AsyncSubscriptionStore subscriptionStore, final SharedSubscriptionChecker sharedSubscriptionChecker) {

        // The base view gets the UI executor, the same one the load callback is registered on.
        super(headerBar, contentLoader, eventBus, uiExecutor);
        this.uiExecutor = uiExecutor;
        this.backgroundExecutor = backgroundExecutor;
        this.support = support;
        this.loader = loader;
        this.clientService = clientService;
        this.subscriptionStore = subscriptionStore;
        this.sharedSubscriptionChecker = sharedSubscriptionChecker;
        eventBus.register(this);
    }


    /**
     * Returns at once with an unfinished future; it completes with the root layout once the client
     * data have arrived and the content is built, or fails with the exception from setup or from
     * the data load.
     */
    @Override
    public ListenableFuture<Component> loadContent() {
        SettableFuture<Component> resultFuture = SettableFuture.create();

        // Setup runs on the background executor; anything it throws is routed into the future
        // instead of being lost on that thread.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // root is kept in a field because the callback later adds contentLayout to it
                    // and returns it as the result.
                    root = createRootLayout();
                    root.setId(VIEW_ID);

                    // The current UI is passed to support before any build method asks it for help
                    // buttons or popups.
                    support.setUi(getUI());

                    // Initialize the content layout
                    contentLayout = new VerticalLayout();
                    contentLayout.setSizeFull();
                    contentLayout.setMargin(true);
                    contentLayout.setStyleName("hmq-content");
                    contentLayout.setId("hmq-content");

                    //The client-id will come after the view name in the fragment. The
                    // +2 skips the two characters in the url between the view name and the clientId
                    clientId = decodeClientId();
                    // Registering the callback on uiExecutor makes ClientLoadCallback, and so
                    // buildContent, run there; an empty id from a failed decode is passed on
                    // unchanged.
                    Futures.addCallback(loader.getClientData(clientId), new ClientLoadCallback(resultFuture), uiExecutor);

                } catch (Exception e) {
                    // Setup failures, such as an exception from createRootLayout or getClientData,
                    // fail the returned future.
                    resultFuture.setException(e);
                }
            }
        });

        return resultFuture;
    }

    /**
     * Never returns null: the result is either the decoded text or an empty string.
     */
    @NotNull
    private String decodeClientId() {
        try {
            // VIEW_ID is 12 characters, so decoding starts at index 14 of the fragment. Any
            // exception, such as a missing or short fragment or bad base64url, yields an empty
            // client id. The bytes are UTF-8, as UiUtils.createDetailLink encodes them.
            return new String(BaseEncoding.base64Url().decode(getUI().getPage().getUriFragment().substring(VIEW_ID.length() + 2)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            //Exception at decoding. The client shown will be an empty string.
            log.debug("Exception thrown at URL decoding: ", e);
            return "";
        }
    }


    /**
     * A new loading layout for the root layout: the one createHeader made is still the view's
     * composition root, and a component has one parent.
     */
    @Override
    public VerticalLayout createFooter() {
        return createHeader();
    }


    /**
     * Builds a fresh loading layout and stores it in loadingLayout, replacing any earlier one, so
     * the callback hides only the layout from the most recent call.
     */
    @Override
    public VerticalLayout createHeader() {
        loadingLayout = new VerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);


        ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        HorizontalLayout refreshInfo = new HorizontalLayout();
        refreshInfo.setStyleName("hmq-loading-refresh-info");
        refreshInfo.addComponent(new Label("Loading Client Detail...."));
        Label takeTimeLabel = new Label("Depending on the number of available sessions this can take a few minutes.");
        takeTimeLabel.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(progressBar, refreshInfo, takeTimeLabel);

        return loadingLayout;
    }

    /**
     * Both branches show the header and session info; only a present client gets subscription
     * panels and the legend, because buildSubscriptions reads the session details held in client.
     */
    private void buildContent() {
        if (clientPresent) {
            buildHeader();
            buildSessionInfo();
            buildSubscriptions();
            contentLayout.addComponent(support.createLegend());
        } else {
            buildHeader();
            buildSessionInfo();
        }
    }


    /**
     * The icon is added first so it sits left of the text block; buildOnlineHeader or
     * buildOfflineHeader then append the info text and buttons to the same row.
     */
    private void buildHeader() {
        final HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.setSizeFull();
        titleLayout.setStyleName("hmq-client-detail-heading");
        final Label clientIcon = createClientIcon();
        final VerticalLayout infoLayout = new VerticalLayout();
        infoLayout.setSizeUndefined();

        titleLayout.addComponent(clientIcon);

        if (clientPresent) {

            buildOnlineHeader(titleLayout, infoLayout);
        } else {

            buildOfflineHeader(titleLayout, infoLayout);
        }

        contentLayout.addComponent(titleLayout);
    }

    /**
     * For a present client, four panels share one full-width row: session, connection, TLS and
     * restrictions. The TLS and restriction layouts accept a null connection and then show their
     * placeholder labels.
     */
    private void buildSessionInfo() {
        final Label helpMsg = new Label("Session Information");
        helpMsg.addStyleName("hmq-sub-title");
        final HorizontalRule line = new HorizontalRule();
        contentLayout.addComponents(helpMsg, line);

        if (clientPresent) {
            final SessionInfoPanel sessionInfoLayout = new SessionInfoPanel(client, support);

            final ConnectionInfoPanel connectionInfoPanel = new ConnectionInfoPanel(clientInfo, support);

            final TlsInfoLayout tlsInfoLayout = new TlsInfoLayout(clientInfo.getConnection(), support);

            final RestrictionsInfoLayout restrictionsInfoLayout = new RestrictionsInfoLayout(clientInfo.getConnection(), support);

            final HorizontalLayout panelRow = new HorizontalLayout();
            panelRow.setSizeFull();
            panelRow.setSpacing(true);

            panelRow.addComponents(sessionInfoLayout, connectionInfoPanel, tlsInfoLayout, restrictionsInfoLayout);
            contentLayout.addComponent(panelRow);
        } else {
            Label noSession = new Label("There is no session information available for this client-ID");
            noSession.setStyleName("hmq-value");

            contentLayout.addComponent(noSession);
        }

    }

    private void buildSubscriptions() {
        final HorizontalLayout singleSubscriptionsLayout = new HorizontalLayout();
        singleSubscriptionsLayout.setStyleName("hmq-sub-title");
        Label subscriptionsLabel = new Label("Subscriptions");
        HelpButton subscriptionsHelp = support.subscriptionsHelp();
        singleSubscriptionsLayout.addComponents(subscriptionsLabel, subscriptionsHelp);

        final HorizontalLayout sharedSubscriptionsLayout = new HorizontalLayout();
        sharedSubscriptionsLayout.setStyleName("hmq-sub-title");
        Label sharedSubscriptionsLabel = new Label("Shared Subscriptions");
        HelpButton sharedSubscriptionsHelp = support.sharedSubscriptionsHelp();
        sharedSubscriptionsLayout.addComponents(sharedSubscriptionsLabel, sharedSubscriptionsHelp);

        // The grouped map is untyped; each value is cast to List when its panel is built.
        final ImmutableSet allSubscriptions = client.getSubscriptions();
        final Map groupedSubscriptions = support.groupSubscriptions(allSubscriptions, sharedSubscriptionChecker);

        // Both panels receive the client id from the session details, not the decoded clientId
        // field.
        final SubscriptionsPanel singleSubscriptionsPanel = new SubscriptionsPanel((List) groupedSubscriptions.get(SINGLE_KEY), client.getClientId(), subscriptionStore, support);
        final SharedSubscriptionsPanel sharedSubscriptionsPanel = new SharedSubscriptionsPanel((List) groupedSubscriptions.get(SHARED_KEY),
                                                    client.getClientId(), subscriptionStore, sharedSubscriptionChecker, support);

        contentLayout.addComponents(singleSubscriptionsLayout, new HorizontalRule(), singleSubscriptionsPanel);
        contentLayout.addComponents(sharedSubscriptionsLayout, new HorizontalRule(), sharedSubscriptionsPanel);
    }

    private void buildOfflineHeader(final HorizontalLayout layout, final VerticalLayout infoLayout) {
        // The decoded id is used because no session details exist; abbreviate keeps at most 75
        // characters, so a 100-character id becomes its first 72 characters plus "...".
        final Label titleLabel = new Label(StringUtils.abbreviate(clientId, 75));
        titleLabel.setStyleName("hmq-client-header-top-info");

        final Label helpMsg = new Label("Client not found");
        helpMsg.setStyleName("hmq-client-header-sub-info");

        infoLayout.addComponents(titleLabel, helpMsg);
        layout.addComponent(infoLayout);
        layout.addComponent(createRefreshButton());
    }


    /**
     * Header for a present client: title from the session's client id, a status line, then
     * Disconnect only when a connection is known, then Refresh.
     */
    private void buildOnlineHeader(final HorizontalLayout layout, final VerticalLayout infoLayout) {
        final Label titleLabel = new Label(StringUtils.abbreviate(client.getClientId(), 75));
        titleLabel.setStyleName("hmq-client-header-top-info");

        // "connected" needs both an active session and a known connection: active with a known
        // connection and clean start gives "connected, clean session = true", while active with no
        // known connection gives "disconnected, ...".
        final Label helpMsg = new Label(((client.isActive() && connectionKnown) ? "connected, " : "disconnected, ") +
                                "clean session = " + (client.isCleanStart() ? "true" : "false"));

        helpMsg.setStyleName("hmq-client-header-sub-info");

        infoLayout.addComponents(titleLabel, helpMsg);
        layout.addComponent(infoLayout);
        // connectionKnown is true only when a connection object exists, and connectionInfo was
        // taken from that same object.
        if (connectionKnown) {
            layout.addComponent(createDisconnectButton());
        }
        layout.addComponent(createRefreshButton());
    }

    /**
     * Green only for an active session with a known connection, where caption "C" marks clean
     * start. An inactive non-clean session is red without caption; every other present case, e.g.
     * active, no known connection and not clean start, falls to the last branch and is red with
     * "C". An absent client is red without caption.
     */
    @NotNull
    private Label createClientIcon() {
        Label clientIcon = new Label();
        clientIcon.setStyleName("hmq-client-icon");

        if (clientPresent) {
            if (client.isActive() && connectionKnown && !client.isCleanStart()) {
                clientIcon.setCaption("");
                clientIcon.addStyleName("hmq-client-icon-green");
            } else if (client.isActive() && connectionKnown && client.isCleanStart()) {
                clientIcon.setCaption("C");
                clientIcon.addStyleName("hmq-client-icon-green");
            } else if (!client.isActive() && !client.isCleanStart()) {
                clientIcon.setCaption("");
                clientIcon.addStyleName("hmq-client-icon-red");
            } else {
                clientIcon.setCaption("C");
                clientIcon.addStyleName("hmq-client-icon-red");
            }
        } else {
            clientIcon.setCaption("");
            clientIcon.addStyleName("hmq-client-icon-red");
        }
        return clientIcon;
    }

    @NotNull
    private Button createDisconnectButton() {
        final Button disconnectClient = new Button("Disconnect Client");
        disconnectClient.setIcon(FontAwesome.STOP_CIRCLE_O);
        disconnectClient.addStyleName("hmq-content-head-button");
        disconnectClient.addStyleName("hmq-disconnect-client-button");
        // Client id, clean-start flag and will flag are read once when the button is built, so
        // later changes show only after the page is rebuilt.
        disconnectClient.addClickListener(new DisconnectClientPopup(getUI(), client.getClientId(), client.isCleanStart(), connectionInfo.isHasWill(), clientService));

        return disconnectClient;
    }

    @NotNull
    private Button createRefreshButton() {
        final Button refresh = new Button(" Refresh Page");
        refresh.setIcon(FontAwesome.REFRESH);
        refresh.addStyleName("hmq-content-head-button");
        refresh.addStyleName("hmq-refresh-page-button");
        refresh.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Reloads the browser page rather than rebuilding components in place.
                getUI().getPage().reload();
            }

        });
        return refresh;
    }


    /**
     * Gets the view name
     *
     * @return the view name
     */
    @Override
    public String getViewName() {
        return TITLE;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }


    /**
     * Null until the background task in loadContent has created it.
     */
    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Raw FutureCallback: onSuccess casts the result to ClientData, so the future from
     * getClientData must yield a ClientData or null.
     */
    private class ClientLoadCallback implements FutureCallback {

        private final SettableFuture<Component> future;

        private ClientLoadCallback(final SettableFuture<Component> future) {
            this.future = future;
        }

        /**
         * A null result skips all field setting and building, so an empty contentLayout is
         * attached and the page shows neither header nor not-found text.
         */
        public void handleResult(@Nullable final ClientData clientData) {
            if (clientData != null) {
                clientInfo = clientData;
                // Each field is derived null-safely: a missing connection leaves connectionInfo
                // null and connectionKnown false; a missing session leaves client null and
                // clientPresent false, which sends buildContent to the not-found branch.
                connectionInfo = clientInfo.getConnection() != null ? clientInfo.getConnection().getDetails() : null;
                connectionKnown = clientInfo.getConnection() != null && clientInfo.getConnection().isConnected();
                client = clientInfo.getSession() != null ? clientInfo.getSession().getSessionDetails() : null;
                clientPresent = clientInfo.getSession() != null && clientInfo.getSession().isPresent();
                // Must come after the field assignments above, since every build method reads
                // them.
                buildContent();
            }

            // Component changes from this executor are made while holding the Vaadin session lock;
            // without a session, the tree is left unchanged and root is returned without the
            // content.
            final VaadinSession session = getUI().getSession();
            if (session != null) {
                session.lock();
                try {
                    root.addComponent(contentLayout);
                    loadingLayout.setVisible(false);
                } finally {
                    session.unlock();
                    // Set in finally, so the caller still gets root if attaching throws; the
                    // exception still propagates out of handleResult.
                    future.set(root);
                }
            } else {
                future.set(root);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // A load failure passes through as the future's exception and no content is built.
            future.setException(t);
        }

        @Override
        public void onSuccess(Object result) {
            handleResult((ClientData) result);
        }
    }
}
