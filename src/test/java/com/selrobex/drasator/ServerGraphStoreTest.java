/*
 * Drives the server's Graph Store HTTP routes with raw java.net.http requests that carry Basic
 * authentication, then checks each answer's status, body or headers and, through a client
 * connection, what the database holds afterward. A one-time setup creates the gsp database with
 * one default-graph triple and an empty clear database. request builds the URI, graph adds the
 * encoded graph parameter, send runs the request on the shared client, and ask runs an ASK on a
 * fresh connection. namedGraph touches only graph urn:g1 and defaultGraph only the default graph
 * of the same database.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Graph Store Protocol on {@code {db}} (GET, PUT, POST, DELETE, HEAD of a named and the default graph) and the
 * {@code {db}/{txid}/clear} route, as an HTTP caller uses them on the running server.
 */
public class ServerGraphStoreTest extends ServerTestBase {

	/**
	 * One client serves every request; it holds no credentials, so each request carries its own
	 * header from request.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("gsp").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> ."));
			aAdmin.newDatabase("clear").create();
		}
	}

	/**
	 * Builds but does not send a request to the server URL plus "/" plus thePath, which may hold a
	 * query string; the header is Base64 of the UTF-8 bytes of USER:PASSWORD, and callers add the
	 * method and other headers.
	 */
	private static HttpRequest.Builder request(final String thePath) {
		return HttpRequest.newBuilder(URI.create(serverURL() + "/" + thePath))
		                  .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Sends synchronously and reads the body as a string, so error bodies can serve as assertion
	 * messages.
	 */
	private static HttpResponse<String> send(final HttpRequest.Builder theRequest) throws Exception {
		return CLIENT.send(theRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * URL-encodes the graph IRI, e.g. urn:g1 becomes urn%3Ag1, giving gsp?graph=urn%3Ag1.
	 */
	private static String graph(final String theGraph) {
		return "gsp?graph=" + URLEncoder.encode(theGraph, StandardCharsets.UTF_8);
	}

	/**
	 * A new connection per call, so each check sees what the preceding HTTP request left
	 * committed.
	 */
	private static boolean ask(final String theDb, final String theQuery) {
		try (Connection aConn = connect(theDb)) {
			return aConn.ask(theQuery).execute();
		}
	}

	@Test
	public void namedGraph() throws Exception {
		// Before the first PUT the graph does not exist: HEAD and GET answer 404, not an empty
		// 200.
		assertEquals(404, send(request(graph("urn:g1")).method("HEAD", HttpRequest.BodyPublishers.noBody())).statusCode());
		assertEquals(404, send(request(graph("urn:g1")).GET()).statusCode());

		HttpResponse<String> aResponse = send(request(graph("urn:g1")).header("Content-Type", "text/turtle")
		                                                              .PUT(HttpRequest.BodyPublishers.ofString("<urn:test:c> <urn:test:p> <urn:test:d> .")));
		// A PUT that creates the graph answers 201.
		assertEquals(aResponse.body(), 201, aResponse.statusCode());
		assertEquals(200, send(request(graph("urn:g1")).method("HEAD", HttpRequest.BodyPublishers.noBody())).statusCode());

		aResponse = send(request(graph("urn:g1")).header("Content-Type", "application/n-triples")
		                                         .POST(HttpRequest.BodyPublishers.ofString("<urn:test:e> <urn:test:p> <urn:test:f> .\n")));
		// POST into an existing graph adds to it and answers 200.
		assertEquals(aResponse.body(), 200, aResponse.statusCode());

		aResponse = send(request(graph("urn:g1")).header("Accept", "application/n-triples").GET());
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		// The Accept header picks the serialization, echoed back as the Content-Type.
		assertEquals("application/n-triples", aResponse.headers().firstValue("Content-Type").orElse(null));
		assertTrue(aResponse.body(), aResponse.body().contains("<urn:test:c> <urn:test:p> <urn:test:d> ."));
		assertTrue(aResponse.body(), aResponse.body().contains("<urn:test:e> <urn:test:p> <urn:test:f> ."));
		assertFalse(aResponse.body(), aResponse.body().contains("urn:test:a"));

		// PUT replaces the graph's content
		aResponse = send(request(graph("urn:g1")).header("Content-Type", "text/turtle")
		                                         .PUT(HttpRequest.BodyPublishers.ofString("<urn:test:g> <urn:test:p> <urn:test:h> .")));
		// Replacing an existing graph answers 200; the asks check the first PUT's triple is gone
		// rather than merged.
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		assertFalse(ask("gsp", "ask { graph <urn:g1> { <urn:test:c> ?p ?o } }"));
		assertTrue(ask("gsp", "ask { graph <urn:g1> { <urn:test:g> <urn:test:p> <urn:test:h> } }"));

		// DELETE empties the graph; a second DELETE finds no graph and answers 404.
		assertEquals(200, send(request(graph("urn:g1")).DELETE()).statusCode());
		assertFalse(ask("gsp", "ask { graph <urn:g1> { ?s ?p ?o } }"));
		assertEquals(404, send(request(graph("urn:g1")).DELETE()).statusCode());
	}

	@Test
	public void defaultGraph() throws Exception {
		// The default parameter addresses the default graph, holding the seeded triple.
		HttpResponse<String> aResponse = send(request("gsp?default").header("Accept", "application/n-triples").GET());
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		assertTrue(aResponse.body(), aResponse.body().contains("<urn:test:a> <urn:test:p> <urn:test:b> ."));
		assertEquals(200, send(request("gsp?default").method("HEAD", HttpRequest.BodyPublishers.noBody())).statusCode());

		aResponse = send(request("gsp?default").header("Content-Type", "text/turtle")
		                                       .POST(HttpRequest.BodyPublishers.ofString("<urn:test:x> <urn:test:p> <urn:test:y> .")));
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		// Both triples together: POST keeps the seeded triple.
		assertTrue(ask("gsp", "ask { <urn:test:x> <urn:test:p> <urn:test:y> . <urn:test:a> <urn:test:p> <urn:test:b> }"));

		assertEquals(200, send(request("gsp?default").DELETE()).statusCode());
		// The pattern has no GRAPH clause, so it reads the default graph only.
		assertFalse(ask("gsp", "ask { ?s ?p ?o }"));
	}

	@Test
	public void clearInATransaction() throws Exception {
		// Seeds one default-graph triple and one in each of two named graphs, committed so the
		// HTTP transactions see them.
		try (Connection aConn = connect("clear")) {
			aConn.begin();
			aConn.update("insert data { <urn:test:a> <urn:test:p> 1 . graph <urn:g1> { <urn:test:b> <urn:test:p> 2 } . graph <urn:g2> { <urn:test:c> <urn:test:p> 3 } }").execute();
			aConn.commit();
		}

		// The begin route answers with the transaction id as its body; trimming keeps a trailing
		// line break out of the paths built from it.
		final String aTx = send(request("clear/transaction/begin").POST(HttpRequest.BodyPublishers.noBody())).body().trim();
		HttpResponse<String> aResponse = send(request("clear/" + aTx + "/clear?graph-uri=" + URLEncoder.encode("urn:g1", StandardCharsets.UTF_8))
			                                      .POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		// The asks run after the commit: urn:g1 must be empty while urn:g2 and the default graph
		// keep their triples.
		aResponse = send(request("clear/transaction/commit/" + aTx).POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		assertFalse(ask("clear", "ask { graph <urn:g1> { ?s ?p ?o } }"));
		assertTrue(ask("clear", "ask { graph <urn:g2> { ?s ?p ?o } }"));
		assertTrue(ask("clear", "ask { <urn:test:a> ?p ?o }"));

		// without a graph, all
		final String aTx2 = send(request("clear/transaction/begin").POST(HttpRequest.BodyPublishers.noBody())).body().trim();
		// With no graph-uri the route clears everything; the union query covers the default graph
		// and every named graph.
		assertEquals(200, send(request("clear/" + aTx2 + "/clear").POST(HttpRequest.BodyPublishers.noBody())).statusCode());
		assertEquals(200, send(request("clear/transaction/commit/" + aTx2).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
		assertFalse(ask("clear", "ask { { ?s ?p ?o } union { graph ?g { ?s ?p ?o } } }"));
	}
}
