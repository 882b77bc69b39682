package com.selrobex.drasator;

import com.drasator.stark.Literal;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SPARQL select, ask, construct and update on the running server, through the HTTP client.
 */
public class ServerQueryTest extends ServerTestBase {

	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice :knows :bob ; :age 30 .\n" +
	                                   ":bob :knows :carol ; :age 40 .\n" +
	                                   ":carol :age 50 .\n";

	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("query").create(turtle(DATA));
			aAdmin.newDatabase("update").create(turtle(DATA));
		}
	}

	@Test
	public void select() {
		try (Connection aConn = connect("query");
		     SelectQueryResult aResult = aConn.select("select ?who ?age { ?who <urn:test:age> ?age filter(?age > 35) } order by ?age").execute()) {
			final List<String> aRows = aResult.stream()
			                                  .map(b -> b.get("who") + " " + Literal.intValue((Literal) b.get("age")))
			                                  .collect(Collectors.toList());
			assertEquals(ImmutableList.of("urn:test:bob 40", "urn:test:carol 50"), aRows);
		}
	}

	/**
	 * Order by sorts integers as numbers: negatives first, beside a decimal, and one too wide for
	 * the seven bytes the sort compares first.
	 */
	@Test
	public void orderByNegativeNumbers() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("numbers").create(turtle("@prefix : <urn:test:> .\n:a :v 30 . :b :v -5 . :c :v 12 . :d :v -100 . :e :v 0 . :f :v 72057594037927936 . :g :v -2.5 .\n"));
		}
		try (Connection aConn = connect("numbers");
		     SelectQueryResult aResult = aConn.select("select ?v { ?s <urn:test:v> ?v } order by ?v").execute()) {
			assertEquals(ImmutableList.of("-100", "-5", "-2.5", "0", "12", "30", "72057594037927936"), aResult.stream().map(b -> ((Literal) b.get("v")).label()).collect(Collectors.toList()));
		}
	}

	@Test
	public void ask() {
		try (Connection aConn = connect("query")) {
			assertTrue(aConn.ask("ask { <urn:test:alice> <urn:test:knows> <urn:test:bob> }").execute());
			assertFalse(aConn.ask("ask { <urn:test:alice> <urn:test:knows> <urn:test:carol> }").execute());
		}
	}

	@Test
	public void construct() {
		try (Connection aConn = connect("query");
		     GraphQueryResult aResult = aConn.graph("construct { ?b <urn:test:knownBy> ?a } where { ?a <urn:test:knows> ?b }").execute()) {
			final Set<String> aStatements = aResult.stream()
			                                       .map(s -> s.subject() + " " + s.predicate() + " " + s.object())
			                                       .collect(Collectors.toSet());
			assertEquals(ImmutableSet.of("urn:test:bob urn:test:knownBy urn:test:alice",
			                             "urn:test:carol urn:test:knownBy urn:test:bob"), aStatements);
		}
	}

	@Test
	public void update() {
		try (Connection aConn = connect("update")) {
			aConn.update("prefix : <urn:test:> delete { ?p :age ?a } insert { ?p :age ?b } where { ?p :age ?a bind(?a + 1 as ?b) }").execute();
			assertTrue(aConn.ask("ask { <urn:test:alice> <urn:test:age> 31 }").execute());
			assertFalse(aConn.ask("ask { ?p <urn:test:age> 30 }").execute());
			aConn.update("insert data { <urn:test:dave> <urn:test:age> 60 }").execute();
			assertTrue(aConn.ask("ask { <urn:test:dave> <urn:test:age> 60 }").execute());
		}
	}

	/**
	 * A date-time at offset -00:15 reads back with that offset, not as Z.
	 */
	@Test
	public void dateTimeKeepsItsOffset() {
		try (Connection aConn = connect("update")) {
			aConn.update("insert data { <urn:test:erin> <urn:test:born> \"2020-01-01T10:00:00-00:15\"^^<http://www.w3.org/2001/XMLSchema#dateTime> }").execute();
			try (SelectQueryResult aResult = aConn.select("select ?d { <urn:test:erin> <urn:test:born> ?d }").execute()) {
				assertEquals(ImmutableList.of("2020-01-01T10:00:00-00:15"), aResult.stream().map(b -> ((Literal) b.get("d")).label()).collect(Collectors.toList()));
			}
		}
	}

	/**
	 * Two equalities on one variable with different constants match nothing.
	 */
	@Test
	public void twoEqualitiesOnOneVariable() {
		try (Connection aConn = connect("query");
		     SelectQueryResult aResult = aConn.select("select ?who { ?who <urn:test:knows> ?b filter(?b = <urn:test:bob> && ?b = <urn:test:carol>) }").execute()) {
			assertEquals(0, aResult.stream().count());
		}
	}

	private static HttpResponse<String> post(final String thePath, final String theType, final String theAccept, final String theBody) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serverURL() + "/" + thePath))
		                                                  .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
		                                                  .header("Content-Type", theType).header("Accept", theAccept)
		                                                  .POST(HttpRequest.BodyPublishers.ofString(theBody, StandardCharsets.UTF_8)).build(),
		                                       HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * An application/sparql-update body as curl sends it (UTF-8, no charset) on {@code {db}/update}.
	 */
	@Test
	public void updateBodyIsUtf8() throws Exception {
		final HttpResponse<String> aResponse = post("update/update", "application/sparql-update", "*/*", "insert data { <urn:test:zoe> <urn:test:name> \"Zoë\" }");
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		try (Connection aConn = connect("update")) {
			assertTrue(aConn.ask("ask { <urn:test:zoe> <urn:test:name> \"Zoë\" }").execute());
		}
	}

	/**
	 * A construct on {@code {db}/query} answers in TriX, one of the types the route produces.
	 */
	@Test
	public void constructAsTrix() throws Exception {
		final HttpResponse<String> aResponse = post("query/query", "application/sparql-query", "application/trix", "construct where { <urn:test:alice> <urn:test:knows> ?b }");
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
	}
}
