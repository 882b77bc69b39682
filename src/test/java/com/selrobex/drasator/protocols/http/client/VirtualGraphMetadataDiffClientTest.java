/*
 * Starts a JDK HttpServer on a free port that answers the user check and captures the body of the
 * cluster metadata refresh request for ds1. The test sends one added statement, no removed ones, a
 * CRC of 42 and availability for vg1 through the HTTP virtual graph admin client. It then parses
 * the captured body as JSON, decodes the added and removed sets from binary RDF, and checks every
 * field.
 */
package com.selrobex.drasator.protocols.http.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.selrobex.common.base.Options;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cluster's coordinator sends a data source's metadata change to the other nodes through the HTTP virtual graph
 * admin client; the request reaches {@code data_sources/{name}/refresh_metadata_cluster} in the form that route reads
 * back (binary RDF read with {@link RDFParsers#read(String, com.drasator.stark.io.RDFFormat)}, the CRC and the
 * availability of each virtual graph).
 */
public class VirtualGraphMetadataDiffClientTest {

	/**
	 * Created again before each test on port 0, and stopped after it.
	 */
	private HttpServer mServer;

	/**
	 * An AtomicReference, because the server's handler thread writes the body and the test thread
	 * reads it afterwards.
	 */
	private final AtomicReference<String> mBody = new AtomicReference<>();

	@Before
	public void start() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Answers the user validation path with a 200 and no body, since -1 as the length means no
		// response body.
		mServer.createContext("/admin/users/valid", theExchange -> {
			theExchange.sendResponseHeaders(200, -1);
			theExchange.close();
		});
		mServer.createContext("/admin/data_sources/ds1/refresh_metadata_cluster", theExchange -> {
			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			// The whole request body is copied before the reply, because the exchange is closed
			// right after replying.
			ByteStreams.copy(theExchange.getRequestBody(), aOut);
			mBody.set(new String(aOut.toByteArray(), StandardCharsets.UTF_8));
			// 204 with a length of -1 sends no body back.
			theExchange.sendResponseHeaders(204, -1);
			theExchange.close();
		});
		mServer.start();
	}

	@After
	public void stop() {
		mServer.stop(0);
	}

	@Test
	public void theMetadataDiffReachesTheClusterRefreshRouteInItsForm() throws Exception {
		final Statement aAdded = Values.statement(Values.iri("urn:table:t1"), Values.iri("urn:p:column"), Values.literal("c1"));
		final HttpDriver aDriver = Guice.createInjector(new HttpClientDriverModule()).getInstance(HttpDriver.class);
		// Cast to the implementation type because the virtual graph admin client is built from
		// that type.
		try (AdminConnectionImpl aConn = (AdminConnectionImpl) aDriver.connectAdmin("http://localhost:" + mServer.getAddress().getPort(), Options.create())) {
			// mBody is read only after this call returns and the try block has closed the
			// connection.
			new HttpVirtualGraphAdminConnectionImpl(aConn).applyMetadataDiff("ds1", ImmutableSet.of(aAdded), Collections.emptySet(), 42,
			                                                                  ImmutableMap.of("vg1", true));
		}

		// as DataSourceHttpService.refreshMetadataCluster reads it
		final JsonObject aArgs = JsonParser.parseString(mBody.get()).getAsJsonObject();
		// The added set travels as a binary RDF string and must read back as the same single
		// statement.
		final Set<Statement> aReadAdded = RDFParsers.read(aArgs.get("refresh_metadata_added").getAsString(), RDFFormats.BINARY);
		assertEquals(ImmutableSet.of(aAdded), aReadAdded);
		assertEquals(Collections.emptySet(), RDFParsers.read(aArgs.get("refresh_metadata_removed").getAsString(), RDFFormats.BINARY));
		// The CRC travels as a JSON number and must read back as 42.
		assertEquals(42, aArgs.get("refresh_metadata_crc").getAsInt());
		assertEquals(true, aArgs.get("refresh_metadata_vg_availability").getAsJsonObject().get("vg1").getAsBoolean());
	}
}
