package com.selrobex.drasator.features;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.SearchResults;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableList;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Full-text search: databases created with {@code search.enabled}, searched with {@code drasator query search}, from
 * SPARQL and inside a transaction; the index follows added and removed data, and {@code db optimize} rebuilds it.
 */
public class SearchTest extends FeaturesTestBase {

	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice :name \"Alice Liddell\" ; :note \"a curious girl\" .\n" +
	                                   ":bob :name \"Bob the builder\" .\n" +
	                                   ":carol :name \"Carol Alice Alice Smith\" .\n";

	@BeforeClass
	public static void createDatabases() throws Exception {
		drasatorAdmin("db", "create", "-n", "search", "-o", "search.enabled=true", "--", file("data.ttl", DATA).toString());
		drasatorAdmin("db", "create", "-n", "searchUpdates", "-o", "search.enabled=true", "--", file("data.ttl", DATA).toString());
		drasatorAdmin("db", "create", "-n", "searchReindex", "-o", "search.enabled=true", "search.reindex.tx=false", "--",
		              file("data.ttl", DATA).toString());
	}

	/**
	 * The rows of the search table: index, score and hit, the score left out.
	 */
	private static List<String> hits(final String theTable) {
		final List<String> aHits = new ArrayList<>();
		for (String aLine : theTable.split("\n")) {
			final String[] aCells = aLine.split("\\|");
			if (aCells.length == 4 && aCells[1].trim().matches("\\d+")) {
				aHits.add(aCells[1].trim() + " " + aCells[3].trim());
			}
		}
		return aHits;
	}

	@Test
	public void searchWithLimitOffsetAndThreshold() {
		final String aAll = drasator("query", "search", "-q", "alice", db("search"));
		assertTrue(aAll, aAll.matches("(?s).*\\|\\s*Index\\s*\\|\\s*Score\\s*\\|\\s*Hit\\s*\\|.*"));
		final List<String> aHits = hits(aAll);
		assertEquals(aAll, 2, aHits.size());

		assertEquals(aHits.subList(0, 1), hits(drasator("query", "search", "-q", "alice", "-l", "1", db("search"))));
		// the offset skips the first hit; the index of the second is 2
		assertEquals(aHits.subList(1, 2), hits(drasator("query", "search", "-q", "alice", "-o", "1", db("search"))));
		assertTrue(drasator("query", "search", "-q", "alice", "-t", "100", db("search")).contains("No results."));
		assertEquals(1, hits(drasator("query", "search", "-q", "builder", db("search"))).size());
		// -g takes several graphs in one value, separated by whitespace, as its help shows
		assertEquals(aHits, hits(drasator("query", "search", "-q", "alice", "-g", "DEFAULT urn:test:none", "--", db("search"))));
	}

	@Test
	public void textMatchInSparql() throws Exception {
		final String aOut = drasator("query", "execute", "-f", "CSV", db("search"),
		                             "select ?s ?l { ?l <tag:drasator:api:property:textMatch> 'curious' . ?s ?p ?l }");
		assertEquals(aOut, "s,l\nurn:test:alice,a curious girl\n", aOut.replace("\r\n", "\n"));
		// without a limit in the query the database's search.default.limit applies
		drasatorAdmin("db", "create", "-n", "searchLimit", "-o", "search.enabled=true", "search.default.limit=1", "--", file("data.ttl", DATA).toString());
		assertEquals(2, drasator("query", "execute", "-f", "CSV", db("searchLimit"), "select ?l { ?l <tag:drasator:api:property:textMatch> 'alice' }").trim().split("\n").length);
	}

	@Test
	public void textMatchServiceForms() {
		final String aQuery = "prefix fts: <tag:drasator:api:search:> select ?r { service fts:textMatch { [] fts:query 'alice' ; fts:result ?r } } order by ";
		// the order of the query applies to the hits; two searches join; an offset without a limit; a term bound by VALUES
		assertEquals("r\nAlice Liddell\nCarol Alice Alice Smith\n", csv(aQuery + "?r"));
		assertEquals("r\nCarol Alice Alice Smith\nAlice Liddell\n", csv(aQuery + "desc(?r)"));
		assertEquals("a,b\na curious girl,Bob the builder\n", csv("prefix fts: <tag:drasator:api:search:> select ?a ?b { " +
		             "service fts:textMatch { [] fts:query 'curious' ; fts:result ?a } service fts:textMatch { [] fts:query 'builder' ; fts:result ?b } }"));
		assertEquals(2, csv("prefix fts: <tag:drasator:api:search:> select ?r { service fts:textMatch { [] fts:query 'alice' ; fts:result ?r ; fts:offset 1 } }").split("\n").length);
		assertEquals("l\na curious girl\n", csv("select ?l { values ?q { 'curious' } (?l ?s) <tag:drasator:api:property:textMatch> (?q) }"));
	}

	private static String csv(final String theQuery) {
		return drasator("query", "execute", "-f", "CSV", db("search"), theQuery).replace("\r\n", "\n");
	}

	@Test
	public void indexFollowsAddAndRemove() {
		final String aNew = "{ <urn:test:dave> <urn:test:name> \"Dave Wonderland\" }";
		drasator("query", "execute", db("searchUpdates"), "insert data " + aNew);
		assertEquals(1, hits(drasator("query", "search", "-q", "wonderland", db("searchUpdates"))).size());

		drasator("query", "execute", db("searchUpdates"), "delete data " + aNew);
		assertTrue(drasator("query", "search", "-q", "wonderland", db("searchUpdates")).contains("No results."));
	}

	@Test
	public void enablingSearchAgainIndexesWhatChangedWithout() throws Exception {
		drasatorAdmin("db", "create", "-n", "searchAgain", "-o", "search.enabled=true", "--", file("data.ttl", DATA).toString());
		setOffline("searchAgain", "search.enabled=false");
		drasator("query", "execute", db("searchAgain"), "insert data { <urn:test:gus> <urn:test:name> \"Gus Wonderland\" }");
		setOffline("searchAgain", "search.enabled=true");
		assertEquals(1, hits(drasator("query", "search", "-q", "wonderland", db("searchAgain"))).size());
	}

	private static void setOffline(final String theDb, final String theOption) {
		drasatorAdmin("db", "offline", theDb);
		drasatorAdmin("metadata", "set", "-o", theOption, "--", theDb);
		drasatorAdmin("db", "online", theDb);
	}

	@Test
	public void searchInATransaction() {
		// the index takes a transaction's literals at its commit: a search inside the transaction finds the committed
		try (Connection aConn = connect("search")) {
			aConn.begin();
			aConn.update("insert data { <urn:test:erin> <urn:test:name> \"Erin the builder\" }").execute();
			final SearchResults aResults = aConn.as(SearchConnection.class).search().query("builder").search();
			final List<String> aHits = new ArrayList<>();
			aResults.iterator().forEachRemaining(r -> aHits.add(r.getHit().toString()));
			assertEquals(ImmutableList.of("urn:test:bob"), aHits);
			aConn.rollback();
		}
	}

	@Test
	public void graphCopiedIntoAnIndexedGraphIsIndexed() throws Exception {
		// only urn:test:g2 is indexed; without the graph diff COPY adds the source graph's statements as a copy
		drasatorAdmin("db", "create", "-n", "searchCopy", "-o", "search.enabled=true", "search.index.contexts.filter=urn:test:g2", "search.index.contexts.excluded=false",
		              "query.update.graph.diff=false", "--", file("data.ttl", DATA).toString());
		drasator("query", "execute", db("searchCopy"), "insert data { graph <urn:test:g1> { <urn:test:hatter> <urn:test:name> \"Mad Hatter\" } }");
		final String aQuery = "select ?l { ?l <tag:drasator:api:property:textMatch> 'hatter' }";
		assertEquals("l\n", drasator("query", "execute", "-f", "CSV", db("searchCopy"), aQuery).replace("\r\n", "\n"));
		drasator("query", "execute", db("searchCopy"), "copy <urn:test:g1> to <urn:test:g2>");
		assertEquals("l\nMad Hatter\n", drasator("query", "execute", "-f", "CSV", db("searchCopy"), aQuery).replace("\r\n", "\n"));
	}

	@Test
	public void reindex() {
		// literals added in a transaction are not indexed with search.reindex.tx=false: the index is rebuilt by
		// optimize
		drasator("query", "execute", db("searchReindex"), "insert data { <urn:test:frank> <urn:test:name> \"Frank Jabberwock\" }");
		assertTrue(drasator("query", "search", "-q", "jabberwock", db("searchReindex")).contains("No results."));
		drasatorAdmin("db", "optimize", "-o", "optimize.search=true", "--", "searchReindex");
		assertEquals(1, hits(drasator("query", "search", "-q", "jabberwock", db("searchReindex"))).size());
	}
}
