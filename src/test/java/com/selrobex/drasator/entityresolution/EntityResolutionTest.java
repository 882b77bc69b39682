/*
 * Runs the resolve command of the entity-resolution CLI group in process against a test database,
 * and checks the match edges it writes. The test loads three people, captures standard output
 * while the CLI runs, and checks the printed success line and the exit code. It then checks, with
 * a SPARQL select, which pairs were linked in the target graph.
 */
package com.selrobex.drasator.entityresolution;

import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CLI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableList;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator entity-resolution resolve} against the running server: the entities of the query that match are
 * linked in the target named graph, in the server (no external compute).
 */
public class EntityResolutionTest extends ServerTestBase {

	/**
	 * p1 and p2 differ only by a doubled space in the name and the case of the city, while p3
	 * differs in both, so exactly one pair is a candidate duplicate.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":p1 a :Person ; :name \"John Smith\" ; :city \"Boston\" .\n" +
	                                   ":p2 a :Person ; :name \"Jon  Smith\" ; :city \"boston\" .\n" +
	                                   ":p3 a :Person ; :name \"Alice Jones\" ; :city \"Denver\" .\n";

	@Test
	public void resolveLinksTheDuplicates() throws Exception {
		// The admin connection is closed before the CLI runs, so the database exists and no admin
		// session is held during the resolve.
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("er").create(turtle(DATA));
		}

		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer because the command prints its result there, and
		// finally restores it even if execute throws, so later tests print normally.
		System.setOut(new PrintStream(aBytes, true));
		try {
			// The arguments are the command, then the credentials, then the database URL, the
			// select query over people, "person" (one of the query's variable names) and the
			// target graph IRI. Exit code 0 means success.
			assertEquals(0, CLI.instance().execute("entity-resolution", "resolve", "-u", USER, "-p", PASSWORD, serverURL() + "/er",
			                                       "select ?person ?name ?city { ?person a <urn:test:Person> ; <urn:test:name> ?name ; <urn:test:city> ?city }",
			                                       "person", "urn:test:duplicates"));
		}
		finally {
			System.setOut(aOut);
		}
		final String aPrinted = new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(aPrinted, aPrinted.startsWith("Resolve completed successfully"));

		// Both resources close in reverse order at the end of the block.
		try (Connection aConn = connect("er");
		     SelectQueryResult aResult = aConn.select("select ?a ?b { graph <urn:test:duplicates> { ?a <tag:drasator:api:entityMatch> ?b } }").execute()) {
			final List<String> aEdges = aResult.stream().map(b -> b.get("a") + " " + b.get("b")).collect(Collectors.toList());
			// A single edge, from p1 to p2, is expected: no reverse edge and none for p3.
			assertEquals(ImmutableList.of("urn:test:p1 urn:test:p2"), aEdges);
		}
	}
}
