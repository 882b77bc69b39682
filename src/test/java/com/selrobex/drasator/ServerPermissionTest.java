/*
 * Creates two databases as the admin, one holding a single triple and one with named-graph
 * security on and two named graphs, then has new users query them through the command-line helpers
 * and raw HTTP GETs. Each test adds its own user and grants permissions one by one, checking
 * refusal before each grant and success after it. get attaches Basic authentication only when a
 * user is given and returns the raw response so tests can assert status codes.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.security.SecurityOptions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What a permission does on the running server: a user is refused a database until granted, named-graph security
 * hides the graphs a user may not read, authenticating to a database returns its options.
 */
public class ServerPermissionTest extends SecurityTestBase {

	/**
	 * One triple in Turtle, the whole content of perms.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n:a :p :b .\n";

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("perms").create(turtle(DATA));
			// Named-graph security is set at creation, before any data goes in.
			aAdmin.newDatabase("graphs").set(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED, true).create();
		}
		// The graphs are inserted as the admin, who may write every graph.
		try (Connection aConn = connect("graphs")) {
			aConn.update("insert data { graph <urn:g1> { <urn:test:a> <urn:test:p> <urn:test:one> } " +
			             "graph <urn:g2> { <urn:test:a> <urn:test:p> <urn:test:two> } }").execute();
		}
	}

	/**
	 * exactSize makes size count triples exactly, which the plus-one check below relies on.
	 */
	private static long size(final String theDb) {
		try (Connection aConn = configuration(theDb).exactSize(true).connect()) {
			return aConn.size();
		}
	}

	@Test
	public void readIsRefusedUntilGranted() throws Exception {
		admin(0, "user", "add", "-N", "pw_jan", "jan");
		// Exit code 1 with the refusal message: the user exists but holds no permission.
		has(query(1, "jan", "pw_jan", "perms", "ask { ?s ?p ?o }"), "Permission denied.");
		// write alone does not let him read
		admin(0, "user", "grant", "-a", "write", "-o", "db:perms", "jan");
		has(query(1, "jan", "pw_jan", "perms", "ask { ?s ?p ?o }"), "Permission denied.");
		// Over HTTP the same refusal is 403, since authentication itself passed.
		assertEquals(403, get("perms?default", "jan", "pw_jan").statusCode());

		admin(0, "user", "grant", "-a", "read", "-o", "db:perms", "jan");
		has(query(0, "jan", "pw_jan", "perms", "ask { <urn:test:a> <urn:test:p> <urn:test:b> }"), "true");
	}

	@Test
	public void writeIsRefusedUntilGranted() {
		final String aInsert = "insert data { <urn:test:k> <urn:test:p> <urn:test:l> }";
		admin(0, "user", "add", "-N", "pw_kit", "kit");
		admin(0, "user", "grant", "-a", "read", "-o", "db:perms", "kit");
		// Baseline taken before the refused insert.
		final long aSize = size("perms");

		has(query(1, "kit", "pw_kit", "perms", aInsert), "Permission denied.");
		// The refused update changed nothing.
		assertEquals(aSize, size("perms"));

		admin(0, "user", "grant", "-a", "write", "-o", "db:perms", "kit");
		query(0, "kit", "pw_kit", "perms", aInsert);
		// The one inserted triple: aSize + 1.
		assertEquals(aSize + 1, size("perms"));
	}

	@Test
	public void namedGraphSecurityHidesGraphs() {
		final String aQuery = "select ?o { graph ?g { ?s ?p ?o } }";
		admin(0, "user", "add", "-N", "pw_lou", "lou");
		admin(0, "user", "grant", "-a", "read", "-o", "db:graphs", "lou");

		String aResult = query(0, "lou", "pw_lou", "graphs", aQuery);
		// Read on the database alone shows no named graph.
		assertFalse(aResult, aResult.contains("urn:test:one") || aResult.contains("urn:test:two"));

		// The resource is the database, a backslash, then the graph IRI; the doubled backslash is
		// Java escaping for one.
		admin(0, "user", "grant", "-a", "read", "-o", "named-graph:graphs\\urn:g1", "lou");
		aResult = query(0, "lou", "pw_lou", "graphs", aQuery);
		assertTrue(aResult, aResult.contains("urn:test:one"));
		assertFalse(aResult, aResult.contains("urn:test:two"));
		// a name the route refuses is named in its answer
		assertEquals("invalid resource: 'urn:g\"1'.", admin(1, "user", "grant", "-a", "read", "-o", "named-graph:graphs\\urn:g\"1", "lou").trim());
		// the graph wildcard grants every graph of the database
		admin(0, "user", "grant", "-a", "read", "-o", "named-graph:graphs\\*", "lou");
		// After the wildcard grant both graphs show.
		aResult = query(0, "lou", "pw_lou", "graphs", aQuery);
		assertTrue(aResult, aResult.contains("urn:test:one") && aResult.contains("urn:test:two"));

		// the admin sees both
		aResult = query(0, USER, PASSWORD, "graphs", aQuery);
		assertTrue(aResult, aResult.contains("urn:test:one") && aResult.contains("urn:test:two"));
	}

	@Test
	public void authenticateReturnsTheDatabaseOptions() throws Exception {
		final HttpResponse<String> aResponse = get("graphs/authenticate", USER, PASSWORD);
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		// the connection's options (Gson's form of Options: under "map"), among them the database's name and the
		// graph filter of its named-graph security
		final JsonObject aOptions = JsonParser.parseString(aResponse.body()).getAsJsonObject().getAsJsonObject("map");
		assertEquals(aResponse.body(), "graphs", aOptions.get("databaseName").getAsString());
		assertTrue(aResponse.body(), aOptions.has("graph.filter"));

		admin(0, "user", "add", "-N", "pw_max", "max");
		// A known user without permission gets 403; a wrong password gets 401.
		assertEquals(403, get("graphs/authenticate", "max", "pw_max").statusCode());
		assertEquals(401, get("graphs/authenticate", "max", "wrong").statusCode());
	}

	/**
	 * Package-visible and static; a new client per call, and a null user sends no Authorization
	 * header at all.
	 */
	static HttpResponse<String> get(final String thePath, final String theUser, final String thePassword) throws Exception {
		final HttpRequest.Builder aRequest = HttpRequest.newBuilder(URI.create(serverURL() + "/" + thePath)).GET();
		if (theUser != null) {
			aRequest.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((theUser + ":" + thePassword).getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
	}
}
