package com.selrobex.drasator;

import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseType;
import com.clarkparsia.license.LicenseVariant;
import com.clarkparsia.license.Licensee;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

/**
 * Starts the real server for a test class, as {@code drasator-admin server start} does ({@code ServerStart}), in a
 * temporary home on 127.0.0.1 and a free port, and connects to it through the HTTP client as the CLI does (user
 * admin/admin).
 * <p>
 * The licence check is passed here only: while the class runs, the construction of {@link DrasatorLicense} is
 * replaced (Mockito's {@code mockConstruction}, on this thread, where {@code Drasator} builds it) by a mock that holds
 * the {@link License} this class makes and runs the class's own methods on it. Nothing else in the build passes the
 * check.
 */
public abstract class ServerTestBase {

	protected static final String USER = "admin";

	protected static final String PASSWORD = "admin";

	protected static File home;

	protected static int port;

	private static MockedConstruction<DrasatorLicense> licence;

	private static Drasator drasator;

	private static Server server;

	protected static int targetPort;

	private static File targetHome;

	private static Drasator targetDrasator;

	private static Server targetServer;

	private static List<Collector> serverCollectors = new ArrayList<>();

	/**
	 * The test's licence: not expired, for three servers (a cluster's nodes), an edition that disables no module, and
	 * the limits the kernel and its modules read at start (missing ones would refuse the start).
	 */
	protected static License licence() {
		final Date aYearOn = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
		return License.builder()
		              .product("drasator")
		              .version("7.0.0-beta2")
		              .licensee(new Licensee("Test", "test@example.org", null))
		              .type(LicenseType.Subscription)
		              .variant(LicenseVariant.Enterprise)
		              .expirationDate(aYearOn)
		              .supportEndDate(aYearOn)
		              .quantity(3)
		              .data("database.count.limit", "1000")
		              .data("database.connection.limit", "1000")
		              .data("index.size.limit", String.valueOf(Long.MAX_VALUE))
		              .data("logging.allowed", "true")
		              .data("security.users.editable", "true")
		              .data("security.roles.editable", "true")
		              .data("security.users.limit", "1000")
		              .data("security.roles.limit", "1000")
		              .data("reasoning.schema.size.limit", "100000")
		              .data("search.index.limit", String.valueOf(Long.MAX_VALUE))
		              .data("search.query.limit", "100000")
		              .data("cache.target.max", "1000")
		              .data("icv.size.limit", "100000")
		              .data("icv.constraints.external", "true")
		              .data("pack.standby.max", "1")
		              .build();
	}

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("drasator-home").toFile();
		try (ServerSocket aSocket = new ServerSocket(0)) {
			port = aSocket.getLocalPort();
		}
		startBehindTheLicence();
	}

	/**
	 * Starts a server on the home and port given, behind the licence check as the test classes start theirs, in a
	 * JVM of its own (another node of a cluster, which runs beside the test server: the HTTP server registers its
	 * metrics in the JVM's one Prometheus registry); it says {@code started} once the server has started (a node, once it has
	 * joined) and runs until the process ends.
	 */
	public static void main(final String[] theArgs) throws Exception {
		home = new File(theArgs[0]);
		port = Integer.parseInt(theArgs[1]);
		startBehindTheLicence();
		System.out.println("started");
	}

	private static void startBehindTheLicence() throws Exception {
		System.setProperty(Environment.DRASATOR_HOME_PROP, home.getAbsolutePath());
		final License aLicense = licence();
		licence = Mockito.mockConstruction(DrasatorLicense.class,
		                                   Mockito.withSettings().defaultAnswer(Mockito.CALLS_REAL_METHODS),
		                                   (theMock, theContext) -> {
			                                   set(theMock, "mInfo", aLicense);
			                                   set(theMock, "mFile", new File(home, DrasatorLicense.LICENSE_FILE_NAME));
		                                   });
		start();
	}

	@AfterClass
	public static void stopServer() throws IOException {
		try {
			stop();
		}
		finally {
			if (licence != null) {
				licence.close();
				licence = null;
			}
			System.clearProperty(Environment.DRASATOR_HOME_PROP);
			FileUtils.deleteQuietly(home);
		}
	}

	/**
	 * Starts the server on the home, as ServerStart does.
	 */
	protected static void start() throws Exception {
		// the watchdog's JMX registry opens no port (default 5833 on every interface) unless the test sets its port
		final Path aProperties = new File(home, "drasator.properties").toPath();
		final String aSettings = Files.exists(aProperties) ? new String(Files.readAllBytes(aProperties), StandardCharsets.UTF_8) : "";
		if (!aSettings.contains("watchdog.")) {
			Files.write(aProperties, (aSettings + "\nwatchdog.remote.access=false\n").getBytes(StandardCharsets.UTF_8));
		}
		drasator = Drasator.builder()
		                   .home(home)
		                   .setAll(Options.create().set(com.drasator.http.server.ServerOptions.PORT, port))
		                   .create();
		server = drasator.newServer()
		                 .bind(new InetSocketAddress("127.0.0.1", port));
		server.start();
		if (!server.isRunning()) {
			throw new IllegalStateException("Drasator server was not successfully started.");
		}
	}

	/**
	 * Stops the server and shuts its kernel down (the home stays).
	 */
	protected static void stop() {
		try {
			if (server != null) {
				server.stop();
			}
		}
		finally {
			server = null;
			if (drasator != null) {
				drasator.shutdown();
				drasator = null;
			}
		}
	}

	/**
	 * Starts a second server on this machine (the target of a test class that needs one), as {@link #start()} starts
	 * the test server, in a home of its own on 127.0.0.1 and a free port, behind the same licence mock.
	 */
	@SuppressWarnings("unchecked")
	protected static void startTarget() throws Exception {
		targetHome = Files.createTempDirectory("drasator-target").toFile();
		Files.write(new File(targetHome, "drasator.properties").toPath(), "watchdog.remote.access=false\n".getBytes(StandardCharsets.UTF_8));
		try (ServerSocket aSocket = new ServerSocket(0)) {
			targetPort = aSocket.getLocalPort();
		}
		targetDrasator = Drasator.builder()
		                         .home(targetHome)
		                         .setAll(Options.create().set(com.drasator.http.server.ServerOptions.PORT, targetPort))
		                         .create();
		// the Prometheus registry is one per JVM, and each server registers its exporter of the same names in it: the
		// target's takes the test server's place while it runs (the tests of a target read no metrics)
		final Field aCollectors = CollectorRegistry.class.getDeclaredField("collectorsToNames");
		aCollectors.setAccessible(true);
		serverCollectors = new ArrayList<>(((Map<Collector, ?>) aCollectors.get(CollectorRegistry.defaultRegistry)).keySet());
		CollectorRegistry.defaultRegistry.clear();
		targetServer = targetDrasator.newServer().bind(new InetSocketAddress("127.0.0.1", targetPort));
		targetServer.start();
	}

	protected static void stopTarget() {
		try {
			if (targetServer != null) {
				targetServer.stop();
			}
		}
		finally {
			if (targetDrasator != null) {
				targetDrasator.shutdown();
			}
			serverCollectors.forEach(CollectorRegistry.defaultRegistry::register);
			FileUtils.deleteQuietly(targetHome);
		}
	}

	protected static String targetURL() {
		return "http://127.0.0.1:" + targetPort;
	}

	protected static String serverURL() {
		return "http://127.0.0.1:" + port;
	}

	/**
	 * An admin connection to the server, as {@code drasator-admin} makes one.
	 */
	protected static AdminConnection admin() {
		return AdminConnectionConfiguration.toServer(serverURL()).credentials(USER, PASSWORD).connect();
	}

	/**
	 * A connection to a database of the server, as {@code drasator} makes one.
	 */
	protected static Connection connect(final String theDb) {
		return configuration(theDb).connect();
	}

	protected static ConnectionConfiguration configuration(final String theDb) {
		return ConnectionConfiguration.to(theDb).server(serverURL()).credentials(USER, PASSWORD);
	}

	/**
	 * A Turtle file of the given text, in the temporary home.
	 */
	protected static Path turtle(final String theTurtle) throws IOException {
		final Path aFile = Files.createTempFile(home.toPath(), "data", ".ttl");
		Files.write(aFile, theTurtle.getBytes(StandardCharsets.UTF_8));
		return aFile;
	}

	private static void set(final Object theObject, final String theField, final Object theValue) throws ReflectiveOperationException {
		final Field aField = DrasatorLicense.class.getDeclaredField(theField);
		aField.setAccessible(true);
		aField.set(theObject, theValue);
	}
}
