package com.selrobex.drasator.features;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesConnection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Documents: {@code drasator doc put} (its Tika and text extractors run), {@code get}, {@code count}, {@code reindex}
 * and {@code delete} against a database's document store, the extracted text found by {@code query search}, and the
 * store cleared.
 */
public class DocTest extends FeaturesTestBase {

	private static final String TEXT = "Alice was beginning to get very tired of sitting by her sister on the bank.";

	private static final String DOC = "tag:drasator:api:docs:library:alice.txt";

	@BeforeClass
	public static void createDatabase() throws Exception {
		drasatorAdmin("db", "create", "-n", "library", "-o", "search.enabled=true", "--");
	}

	private static String hits(final String theQuery) {
		// the text is asserted in the document's graph: the search is over all graphs
		return drasator("query", "search", "-q", theQuery, "-g", "ALL", "--", db("library"));
	}

	@Test
	public void putGetCountReindexDelete() throws Exception {
		final Path aFile = file("alice.txt", TEXT);
		assertEquals("Successfully put document in the document store: " + DOC,
		             drasator("doc", "put", "-r", "tika,text", "-t", "tika", db("library"), aFile.toString()).trim());
		assertEquals("Count: 1 documents", drasator("doc", "count", db("library")).trim());

		final Path aCopy = aFile.resolveSibling("copy.txt");
		assertEquals("Wrote document alice.txt to " + aCopy, drasator("doc", "get", "--file", aCopy.toString(), db("library"), "alice.txt").trim());
		assertEquals(TEXT, new String(Files.readAllBytes(aCopy), StandardCharsets.UTF_8));

		// the RDF extractors' statements (Tika's metadata, the text) in the document's graph
		final String aStatements = drasator("query", "execute", "-f", "CSV", db("library"),
		                                    "select ?p ?o { graph <" + DOC + "> { <" + DOC + "> ?p ?o } }");
		assertTrue(aStatements, aStatements.contains("http://purl.org/dc/elements/1.1/format,text/plain"));
		assertTrue(aStatements, aStatements.contains("tag:drasator:api:docs:text,\"" + TEXT));
		assertTrue(hits("tired"), hits("tired").contains("drasator:docs:library:alice.txt"));

		assertEquals("Successfully reindexed 1 documents.", drasator("doc", "reindex", "-r", "tika,text", "-t", "tika", db("library")).trim());
		assertTrue(hits("tired"), hits("tired").contains("drasator:docs:library:alice.txt"));

		assertEquals("Successfully deleted documents.", drasator("doc", "delete", db("library"), "alice.txt").trim());
		assertEquals("Count: 0 documents", drasator("doc", "count", db("library")).trim());
		assertTrue(hits("tired").contains("No results."));
	}

	@Test
	public void clearTheStore() throws Exception {
		drasator("doc", "put", db("library"), file("one.txt", "one").toString(), file("two.txt", "two").toString());
		try (Connection aConn = connect("library")) {
			final BitesConnection aDocs = aConn.as(BitesConnection.class);
			assertEquals(2, aDocs.documentCount());
			aDocs.clear();
			assertEquals(0, aDocs.documentCount());
		}
	}
}
