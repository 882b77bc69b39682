package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Monitoring of the running server: the watchdog's DBMS and per-database MXBeans and the JMX metrics reporter, both
 * read over JMX on 127.0.0.1, and the Prometheus export of the server's metrics.
 */
public class ServerMonitoringTest extends ServerTestBase {

	private static int watchdogPort;

	private static int reporterPort;

	/**
	 * RMI servers of this JVM (the JMX registries and connectors) listen on 127.0.0.1 only.
	 */
	private static final class LoopbackSocketFactory extends RMISocketFactory {
		@Override
		public Socket createSocket(final String theHost, final int thePort) throws IOException {
			return new Socket(theHost, thePort);
		}

		@Override
		public ServerSocket createServerSocket(final int thePort) throws IOException {
			return new ServerSocket(thePort, 50, InetAddress.getLoopbackAddress());
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket aSocket = new ServerSocket(0)) {
			return aSocket.getLocalPort();
		}
	}

	/**
	 * Restarts the (still empty) server with the watchdog and the JMX reporter on free ports: the watchdog of the
	 * kernel started second in this JVM registers its beans anew (the first one's went with its kernel).
	 */
	@BeforeClass
	public static void enableJmx() throws Exception {
		if (!(RMISocketFactory.getSocketFactory() instanceof LoopbackSocketFactory)) {
			RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
		}
		watchdogPort = freePort();
		reporterPort = freePort();
		stop();
		assertTrue(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("com.drasator:*"), null).isEmpty());
		Files.write(new File(home, "drasator.properties").toPath(),
		            ("watchdog.port=" + watchdogPort + "\n" +
		             "metrics.reporter=jmx\n" +
		             "metrics.jmx.remote.access=true\n" +
		             "metrics.jmx.port=" + reporterPort + "\n").getBytes(StandardCharsets.UTF_8));
		start();
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("watched_2").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> .\n"));
		}
	}

	private static JMXConnector jmx(final int thePort, final Object theCredentials) throws IOException {
		final JMXServiceURL aURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + thePort + "/jmxrmi");
		return JMXConnectorFactory.connect(aURL, theCredentials == null
		                                         ? null
		                                         : Collections.singletonMap(JMXConnector.CREDENTIALS, theCredentials));
	}

	@Test
	public void watchdogBeans() throws Exception {
		try (JMXConnector aConnector = jmx(watchdogPort, new String[] { USER, PASSWORD })) {
			final MBeanServerConnection aBeans = aConnector.getMBeanServerConnection();
			assertEquals(home.getAbsolutePath(), aBeans.getAttribute(new ObjectName("com.drasator:type=DBMS"), "Home"));
			assertTrue((Long) aBeans.getAttribute(new ObjectName("com.drasator:type=DBMS"), "HeapUsed") > 0);
			final ObjectName aDb = new ObjectName("com.drasator:type=databases,name=watched_2");
			assertEquals(1L, aBeans.getAttribute(aDb, "Size"));
			// again: the bean's reads don't log its subject out
			assertEquals(1L, aBeans.getAttribute(aDb, "Size"));
			assertEquals(0L, aBeans.getAttribute(aDb, "OpenTransactions"));

			// the bean registered is the one that the kernel's (asynchronous) query events update: it adds each query's
			// runtime in whole milliseconds, and this query waits 10 ms at least for a SERVICE endpoint that answers none
			final com.sun.net.httpserver.HttpServer aEndpoint = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
			aEndpoint.createContext("/sparql", theExchange -> {
				com.google.common.util.concurrent.Uninterruptibles.sleepUninterruptibly(10, java.util.concurrent.TimeUnit.MILLISECONDS);
				final byte[] aNone = "{\"head\":{\"vars\":[\"s\"]},\"results\":{\"bindings\":[]}}".getBytes(StandardCharsets.UTF_8);
				theExchange.getResponseHeaders().set("Content-Type", "application/sparql-results+json");
				theExchange.sendResponseHeaders(200, aNone.length);
				theExchange.getResponseBody().write(aNone);
				theExchange.close();
			});
			aEndpoint.start();
			try (Connection aConn = connect("watched_2")) {
				aConn.select("select * { service <http://127.0.0.1:" + aEndpoint.getAddress().getPort() + "/sparql> { ?s ?p ?o } }").execute().close();
			}
			finally {
				aEndpoint.stop(0);
			}
			final long aEnd = System.currentTimeMillis() + 5000;
			while ((Double) aBeans.getAttribute(aDb, "AverageQueryTime") == 0 && System.currentTimeMillis() < aEnd) {
				Thread.sleep(50);
			}
			assertTrue((Double) aBeans.getAttribute(aDb, "AverageQueryTime") >= 10);
		}
	}

	@Test(expected = SecurityException.class)
	public void watchdogWrongPasswordAfterGoodOne() throws Exception {
		// the connections go one after another over the RMI thread of the first, which its login must not leave signed in
		jmx(watchdogPort, new String[] { USER, PASSWORD }).close();
		jmx(watchdogPort, new String[] { USER, "wrongpw" }).close();
	}

	@Test
	public void metricsReporter() throws Exception {
		try (JMXConnector aConnector = jmx(reporterPort, new String[] { USER, PASSWORD })) {
			final Set<ObjectName> aNames = aConnector.getMBeanServerConnection().queryNames(new ObjectName("Drasator:*"), null);
			assertFalse(aNames.isEmpty());
			assertTrue(aNames.toString(), aNames.stream().anyMatch(n -> n.toString().contains("admin.threads.size")));
			// under the whole name of the database, which holds a digit and '_'
			assertTrue(aNames.toString(), aNames.stream().anyMatch(n -> "watched_2".equals(n.getKeyProperty("01"))));
		}
	}

	@Test
	public void prometheusExport() {
		final Set<String> aNames = Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples()).stream()
		                                      .map(f -> f.name)
		                                      .collect(Collectors.toSet());
		assertTrue(aNames.toString(), aNames.contains("admin_threads_size"));
		assertTrue(aNames.toString(), aNames.stream().anyMatch(n -> n.startsWith("databases_watched_")));
	}
}
