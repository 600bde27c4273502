/*
 * Starts embedded Jetty servers for the web interface. start reads the HTTP and HTTPS listeners
 * from WebInterfaceConfig. If both lists are empty it starts one plain HTTP server at a default
 * address and port read from ConfigReader. Otherwise it starts one Jetty Server per listener, and
 * each server gets its own session-enabled servlet context, a servlet obtained from the provider,
 * and websocket support. All startup runs inside one try block, so the first exception is logged
 * and swallowed: servers already started keep running and later listeners are skipped.
 */
package app.webinterface;

import config.ConfigReader;

import app.webinterface.config.HttpListener;
import app.webinterface.config.HttpsListener;
import app.webinterface.config.WebInterfaceConfig;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.spi.annotations.NotNull;

import component.Component2;

import app.web.VaadinAppServlet;

import java.net.InetSocketAddress;

import javax.inject.Inject;
import javax.inject.Provider;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component2
public class WebInterfaceStarter {

	static final Logger LOG = LoggerFactory.getLogger(WebInterfaceStarter.class);

	private final WebInterfaceConfig config;
	private final ConfigReader configReader;
	private final Provider<VaadinAppServlet> servletProvider;

	@Inject
    WebInterfaceStarter(final WebInterfaceConfig config, final ConfigReader configReader,
			final Provider<VaadinAppServlet> servletProvider) {
		this.config = config;
		this.configReader = configReader;
		this.servletProvider = servletProvider;
		
	}

	/**
	 * Starts the web interface on all configured listeners, or on the default
	 * address and port if no listener is configured.
	 */
	public void start() {
		// A single try covers every listener, so one failure stops all remaining starts.
		try {

			ImmutableList<HttpListener> httpListeners = config.getHttpListeners();
			ImmutableList<HttpsListener> httpsListeners = config.getHttpsListeners();

			// Only logs; startup continues whether or not the default user is in use.
			warnIfDefaultUser();

			long startTime = System.currentTimeMillis();
			// The default server starts only when no listener of either type is configured; even
			// one HTTPS listener suppresses it.
			if (httpListeners.isEmpty() && httpsListeners.isEmpty()){
				int defaultPort = configReader.getInt("webinterface.default.port");
				String defaultBindAddress = configReader.getString("webinterface.default.bind.address");
				LOG.info("Starting webinterface on address {} and port {}", defaultBindAddress, defaultPort);
				startHttpAt(defaultBindAddress, defaultPort);
			}
			for (HttpListener httpListener : httpListeners) {
				LOG.info("Starting webinterface on address {} and port {}", httpListener.getBindAddress(), httpListener.getPort());
				startHttpListener(httpListener);
			}
			for (HttpsListener httpsListener : httpsListeners) {
				LOG.info("Starting secure webinterface on address {} and port {}", httpsListener.getBindAddress(), httpsListener.getPort());
				startHttpsListener(httpsListener);
			}

			LOG.info("Started webinterface in {}ms", System.currentTimeMillis() - startTime);
		}catch (Exception e) {
			// Only the message is logged at error level; the full stack trace appears only when
			// debug logging is on.
			LOG.error("Not able to start webinterface: {}", e.getMessage());

			if(LOG.isDebugEnabled()) {
				LOG.debug("Original exception: ", e);
			}
		}
	}

	private void warnIfDefaultUser(){
		ImmutableMap<String, String> users = config.getUsers();
		String defaultUserName = configReader.getString("webinterface.default.user.name");
		String defaultUserPassword = configReader.getString("webinterface.default.user.password");
		// Matches only when the map holds exactly one entry and that entry equals the default name
		// and password. Two users, or the default name with a different password, log nothing.
		if (users.size() == 1 && users.containsKey(defaultUserName) && users.get(defaultUserName).equals(defaultUserPassword)){
			LOG.info("No user for web interface configured. Starting with default user");
		}
	}

	private void startHttpAt(String bindAddress, int port) throws Exception {
		// Wrapping the defaults in an HttpListener (port first, then address) lets the fallback
		// take the same path as configured listeners.
		startHttpListener(new HttpListener(port, bindAddress));
	}
    
    private void startHttpsListener(HttpsListener httpsListener) throws Exception {
    	// Each server gets its own context handler, so each also gets its own provider.get() call.
    	ServletContextHandler servletContextHandler = createServletHandler(); 
		
		// The server is created without an address; the TLS connector added below supplies the
		// host and port.
		Server server = new Server();

		// The only per-listener value in this configuration is the secure port, which is set to
		// the listener's port.
		final HttpConfiguration httpConfiguration = createHttpConfiguration(httpsListener);
		SslContextFactory sslContextFactory = createSslContextFactory(httpsListener);
    	
        // SSL HTTP Configuration
        HttpConfiguration httpsConfiguration = new HttpConfiguration(httpConfiguration);
        // Makes Jetty treat requests on this connector as secure and attach TLS session details to
        // them.
        httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
        
        // SSL Connector
        ServerConnector sslConnector = new ServerConnector(server,
        		new SslConnectionFactory(sslContextFactory,HttpVersion.HTTP_1_1.asString()),
        		new HttpConnectionFactory(httpsConfiguration));
        // getSecurePort returns the port that createHttpConfiguration took from
        // httpsListener.getPort(), so the connector listens on the listener's port.
        sslConnector.setPort(httpConfiguration.getSecurePort());
        sslConnector.setHost(httpsListener.getBindAddress());
        server.addConnector(sslConnector);

        server.setHandler(servletContextHandler);
        // Installs the JSR-356 websocket container on the context before start, so the context
        // comes up with websocket support.
        WebSocketServerContainerInitializer.configureContext(servletContextHandler);
        
		// Binding or keystore problems throw here and end up in start's catch block.
		server.start();
    }

	@NotNull
	private SslContextFactory createSslContextFactory(HttpsListener httpsListener) {
		// The keystore path and both passwords come straight from the listener.
		SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setKeyStorePath(httpsListener.getKeyStorePath());
        sslContextFactory.setKeyStorePassword(httpsListener.getKeyStorePassword());
        sslContextFactory.setKeyManagerPassword(httpsListener.getKeyManagerPassword());
        // The include lists limit TLS to the cipher suites and protocols named in the listener.
        sslContextFactory.setIncludeCipherSuites(httpsListener.getCipherSuites().toArray(new String[0]));
        sslContextFactory.setIncludeProtocols(httpsListener.getProtocols().toArray(new String[0]));
		return sslContextFactory;
	}

	@NotNull
	private HttpConfiguration createHttpConfiguration(HttpsListener httpsListener) {
		HttpConfiguration httpConfiguration = new HttpConfiguration();
        httpConfiguration.setSecurePort(httpsListener.getPort());
		// The scheme, buffer and header sizes, and header flags come from shared ConfigReader
		// keys, so every HTTPS listener gets the same values.
		httpConfiguration.setSecureScheme(configReader.getString("webinterface.secure.scheme"));
		httpConfiguration.setOutputBufferSize(configReader.getInt("webinterface.secure.output.buffer.size"));
        httpConfiguration.setRequestHeaderSize(configReader.getInt("webinterface.secure.request.header.size"));
        httpConfiguration.setResponseHeaderSize(configReader.getInt("webinterface.secure.response.header.size"));
        httpConfiguration.setSendServerVersion(configReader.getBoolean("webinterface.secure.send.server.version"));
        httpConfiguration.setSendDateHeader(configReader.getBoolean("webinterface.secure.send.date.header"));
		return httpConfiguration;
	}
	
    private void startHttpListener(HttpListener httpListener) throws Exception {
		ServletContextHandler servletContextHandler = createServletHandler();

		// Builds the address the server will bind to from the listener's host and port.
		InetSocketAddress socketAddress = new InetSocketAddress(httpListener.getBindAddress(), httpListener.getPort());
		
		// This constructor creates a single connector bound to that address and port.
		Server server = new Server(socketAddress);
		server.setHandler(servletContextHandler);
        WebSocketServerContainerInitializer.configureContext(servletContextHandler);
		server.start();
	}

	@NotNull
	private ServletContextHandler createServletHandler() {
		// The SESSIONS option enables HTTP session support for the servlet.
		ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		servletContextHandler.addServlet(new ServletHolder(servletProvider.get()), "/*");
		return servletContextHandler;
	}
}
