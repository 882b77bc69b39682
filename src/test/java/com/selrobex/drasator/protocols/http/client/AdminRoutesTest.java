/*
 * Builds the server's routes from its HTTP service loader over a kernel proxy, then puts a Router
 * made from them behind an in-process Undertow listener on a free port. Each admin-client call
 * goes to that listener. Its handler only routes the request, records the method and path with the
 * routing code, and answers with that code. The assertions then require a 200 routing code for
 * every admin call, which shows that the client's methods and paths match routes the server
 * registers.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.protocols.http.server.DrasatorHttpServiceLoader;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;
import com.google.inject.Guice;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.Router;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The admin connection's requests (processes, checkpoints, logs, rename, transaction log) reach routes the server's
 * service loader registers: an in-process Undertow routes each request with the server's own router and records
 * the routing code.
 */
public class AdminRoutesTest {

	/**
	 * Runs one client call and ignores any RuntimeException, so one failed reply does not stop the
	 * later calls. Checked exceptions must be wrapped by the caller first, as the transaction log
	 * call does.
	 */
	private static void quietly(final Runnable theCall) {
		try {
			theCall.run();
		}
		catch (RuntimeException e) {
			// the stub handler answers no body the client can read: only the routing is checked
		}
	}

	@Test
	public void adminRequestsHitRegisteredRoutes() throws Exception {
		// Stands in for the kernel: every method called on this dynamic proxy returns null, and
		// building the routes needs no more than that.
		final Kernel aKernel = (Kernel) Proxy.newProxyInstance(Kernel.class.getClassLoader(), new Class<?>[] { Kernel.class }, (p, m, a) -> null);
		final DrasatorHttpServiceLoader aLoader = new DrasatorHttpServiceLoader(OptionalConstructorParam.create(ImmutableSet.of()), () -> aKernel,
		                                                                     Guice.createInjector(), ImmutableSet.of());
		// Collects the routes of every service the loader yields for a new server context, each
		// mounted at the root path.
		final List<Route> aRoutes = Streams.stream(aLoader.services(HttpServiceLoader.ServerContext.create()))
		                                   .flatMap(s -> Streams.stream(s.routes(HttpPath.ROOT)))
		                                   .collect(Collectors.toList());
		final Router aRouter = new Router(aRoutes);
		// a service the parts register with ServiceLoader (the documents service) is served too
		assertEquals(200, aRouter.route(io.undertow.util.Methods.GET, "/myDb/docs/size", null, null).code());

		// A concurrent map, because Undertow runs the handler on its own threads while the test
		// thread reads the map afterwards.
		final Map<String, Integer> aSeen = new ConcurrentHashMap<>();
		final HttpHandler aHandler = theExchange -> {
			// Routing depends on the exchange's method and path; the recorded key is the method, a
			// space, then the path, spelled the same way in the assertions below.
			final int aCode = aRouter.route(theExchange.getRequestMethod(), theExchange.getRequestPath(), null, null).code();
			aSeen.put(theExchange.getRequestMethod() + " " + theExchange.getRequestPath(), aCode);
			// A 200 gets an empty JSON object as its body; any other code gets an empty body.
			theExchange.setStatusCode(aCode).getResponseSender().send(aCode == 200 ? "{}" : "");
		};
		// Port 0 lets the system choose a free port, which is read back from the listener info
		// once the server has started.
		final Undertow aServer = Undertow.builder().addHttpListener(0, "localhost").setHandler(aHandler).build();
		aServer.start();
		try {
			final int aPort = ((InetSocketAddress) aServer.getListenerInfo().get(0).getAddress()).getPort();
			// The handler never checks these credentials; they are given only so the connection
			// can be built.
			final AdminConnection aConn = AdminConnectionConfiguration.toServer("http://localhost:" + aPort).credentials("admin", "admin").connect();
			// The temporary file is the base of the log output name and is also the transaction
			// log that gets replayed.
			final Path aLog = Files.createTempFile("txlog", ".log");

			quietly(() -> aConn.getProcessManager().getAllProcesses());
			quietly(() -> aConn.checkpoint("myDb", Options.empty()));
			quietly(() -> aConn.getLogs(Options.of(com.selrobex.drasator.util.report.LogRetriever.Options.OUTPUT_FILE, aLog + ".zip")));
			quietly(() -> aConn.renameDatabase("myDb", "other"));
			quietly(() -> {
				try {
					aConn.transactionLog("myDb", AdminConnection.TxLogRange.builder().build(), theIn -> {});
				}
				catch (java.io.IOException e) {
					// Wrapped because quietly catches only runtime exceptions, and the transaction
					// log call declares an IOException.
					throw new RuntimeException(e);
				}
			});
			quietly(() -> aConn.replayTransactionLog("myDb", aLog, true));

			// A key exists only if the client sent exactly that method and path; a missing key
			// gives null and fails the assertion.
			assertEquals(Integer.valueOf(200), aSeen.get("GET /admin/processes"));
			assertEquals(Integer.valueOf(200), aSeen.get("POST /admin/checkpoint/myDb"));
			assertEquals(Integer.valueOf(200), aSeen.get("GET /admin/logs"));
			assertEquals(Integer.valueOf(200), aSeen.get("PUT /admin/databases/myDb/rename"));
			assertEquals(Integer.valueOf(200), aSeen.get("GET /admin/databases/myDb/txlog"));
			assertEquals(Integer.valueOf(200), aSeen.get("POST /admin/databases/myDb/txlog"));
		}
		finally {
			// Runs even when an assertion fails, so the listener and its port are released.
			aServer.stop();
		}
	}
}
