package com.selrobex.drasator.protocols.http.client;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.inject.Guice;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A cluster admin call of the admin command line (`cluster info`) goes through the HTTP admin connection's cluster
 * view (registered as an HTTP client module) to the cluster service's route {@code GET /admin/cluster}, and reads its
 * answer (the coordinator first, then the other nodes).
 */
public class ClusterAdminHttpClientTest {

	private HttpServer mServer;

	@Before
	public void start() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.createContext("/admin/users/valid", theExchange -> answer(theExchange, ""));
		// as ClusterHttpService.clusterInfo answers
		mServer.createContext("/admin/cluster", theExchange -> answer(theExchange, "{\"nodes\":[\"10.0.0.1:5820\",\"10.0.0.2:5820\"],\"coordinator\":\"10.0.0.1:5820\"}"));
		mServer.start();
	}

	@After
	public void stop() {
		mServer.stop(0);
	}

	private static void answer(final HttpExchange theExchange, final String theJson) throws java.io.IOException {
		final byte[] aBody = theJson.getBytes(StandardCharsets.UTF_8);
		theExchange.getResponseHeaders().add("Content-Type", "application/json");
		theExchange.sendResponseHeaders(200, aBody.length == 0 ? -1 : aBody.length);
		theExchange.getResponseBody().write(aBody);
		theExchange.close();
	}

	@Test
	public void clusterInfoReadsTheNodesFromTheClusterRoute() throws Exception {
		final HttpDriver aDriver = Guice.createInjector(new HttpClientDriverModule()).getInstance(HttpDriver.class);
		try (AdminConnection aConn = aDriver.connectAdmin("http://localhost:" + mServer.getAddress().getPort(), Options.create())) {
			assertEquals(Arrays.asList("10.0.0.1:5820", "10.0.0.2:5820"), aConn.as(ClusterAdminConnection.class).getNodes());
		}
	}
}
