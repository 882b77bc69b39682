package com.selrobex.drasator;

import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionPool;
import com.selrobex.drasator.api.ConnectionPoolConfig;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.docs.BitesConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The connection API as a caller's code uses it: the embedded driver ({@code embed://}) in the server's own process and
 * its reasoning view, a connection made from a connection string over HTTP, and a connection pool.
 */
public class ServerConnectionApiTest extends ServerTestBase {

	/**
	 * Three :next triples make the chain a→b→c→d. The sizes of 3 and the path counts below all
	 * come from it.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":a :next :b . :b :next :c . :c :next :d .\n";

	/**
	 * The "url" and "pool" databases are only read by the tests, so their three triples stay fixed
	 * throughout.
	 */
	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("url").create(turtle(DATA));
			aAdmin.newDatabase("pool").create(turtle(DATA));
		}
	}

	@Test
	public void embedded() throws Exception {
		// Opens an admin connection to the embedded server, authenticated with the test base's
		// credentials.
		try (AdminConnection aAdmin = AdminConnectionConfiguration.toEmbeddedServer().credentials(USER, PASSWORD).connect()) {
			aAdmin.memory("embedded").create(turtle(DATA));
			assertTrue(aAdmin.list().contains("embedded"));
		}
		try (Connection aConn = ConnectionConfiguration.from("embed://local/embedded;username=admin;password=admin").connect()) {
			// The new memory database holds the three chain triples.
			assertEquals(3, aConn.size());
			aConn.begin();
			// The triple d→e is added inside a transaction. After the commit the size is 4.
			aConn.add().statement(Values.iri("urn:test:d"), Values.iri("urn:test:next"), Values.iri("urn:test:e"));
			aConn.commit();
			assertEquals(4, aConn.size());
			aConn.begin();
			// This removal of a's statements is rolled back on the next line, so the ask still
			// finds a triple with subject a.
			aConn.remove().statements(Values.iri("urn:test:a"), null, null);
			aConn.rollback();
			assertTrue(aConn.ask("ask { <urn:test:a> ?p ?o }").execute());
			// Deleting a→b leaves b→c, c→d and d→e.
			aConn.update("delete data { <urn:test:a> <urn:test:next> <urn:test:b> }").execute();
			// Starting from b, next+ reaches c, d and e, which gives 3 rows.
			try (SelectQueryResult aResult = aConn.select("select ?x { <urn:test:b> <urn:test:next>+ ?x }").execute()) {
				assertEquals(3, aResult.stream().count());
			}
			// A construct where over every triple returns the three links that remain: the size of
			// 4 minus the deleted a→b.
			assertEquals(3, aConn.graph("construct where { ?s ?p ?o }").execute().stream().count());
		}
	}

	/**
	 * The embedded admin connection's stored queries (whose check opens a connection of its own), a connection's
	 * transactions and its docs view.
	 */
	@Test
	public void embeddedStoredQueryTransactionsAndDocs() throws Exception {
		// The database is created before the stored query that names it is added.
		try (AdminConnection aAdmin = AdminConnectionConfiguration.toEmbeddedServer().credentials(USER, PASSWORD).connect()) {
			aAdmin.memory("embeddedMore").create(turtle(DATA));
			aAdmin.getStoredQueries().add(ImmutableStoredQuery.builder().name("nexts").database("embeddedMore").creator(USER)
			                                                  .query("select * { ?s <urn:test:next> ?o }").build());
			// Reading the query back by name must return exactly the text it was stored with.
			assertEquals("select * { ?s <urn:test:next> ?o }", aAdmin.getStoredQueries().get("nexts").getQuery());
		}
		try (Connection aConn = ConnectionConfiguration.from("embed://local/embeddedMore;username=admin;password=admin").connect()) {
			aConn.begin();
			// While the transaction is open, the connection lists exactly one. The rollback then
			// ends it.
			assertEquals(1, aConn.transactions().size());
			aConn.rollback();
			// A new memory database has no stored documents.
			assertEquals(0, aConn.as(BitesConnection.class).documentCount());
		}
	}

	@Test
	public void embeddedReasoningView() throws Exception {
		// The temporary TriG file is placed under the test home.
		final Path aClash = Files.createTempFile(home.toPath(), "clash", ".trig");
		// The disjointness triple sits in the schema named graph, and dave is typed as both
		// classes. With reasoning on, the data is therefore inconsistent.
		Files.write(aClash, ("@prefix : <urn:test:> .\n" +
		                     "<tag:drasator:api:context:schema> { :Student <http://www.w3.org/2002/07/owl#disjointWith> :Professor . }\n" +
		                     ":dave a :Student, :Professor .\n").getBytes(StandardCharsets.UTF_8));
		try (AdminConnection aAdmin = AdminConnectionConfiguration.toEmbeddedServer().credentials(USER, PASSWORD).connect()) {
			aAdmin.memory("clash").create(aClash);
		}
		// The reasoning=true parameter in the string turns on reasoning for this connection, which
		// isConsistent needs in order to see the clash.
		try (Connection aConn = ConnectionConfiguration.from("embed://local/clash;username=admin;password=admin;reasoning=true").connect()) {
			assertFalse(aConn.as(ReasoningConnection.class).isConsistent());
		}
	}

	@Test
	public void connectionStringOverHttp() {
		// at() returns a connection straight away. The database name and the credentials follow
		// the server URL, separated by semicolons.
		try (Connection aConn = ConnectionConfiguration.at(serverURL() + "/url;username=admin;password=admin")) {
			assertEquals(3, aConn.size());

			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			// Exports as N-Triples into memory, then decodes the bytes as UTF-8 to look for one
			// exact line.
			aConn.export().format(RDFFormats.NTRIPLES).to(aOut);
			final String aExport = new String(aOut.toByteArray(), StandardCharsets.UTF_8);
			assertTrue(aExport, aExport.contains("<urn:test:b> <urn:test:next> <urn:test:c> ."));

			// a shorthand CONSTRUCT with a limit (a slice above its WHERE pattern)
			assertEquals(2, aConn.graph("construct where { ?s <urn:test:next> ?o }").limit(2).execute().stream().count());

			// The prefix t is added and then resolved back to its namespace.
			aConn.namespaces().add("t", "urn:test:");
			assertEquals("urn:test:", aConn.namespaces().iri("t").get());

			// Only the presence of a Scan step in the plan text is checked.
			final String aPlan = aConn.select("select * { ?s <urn:test:next> ?o }").explain();
			assertTrue(aPlan, aPlan.contains("Scan"));
		}
	}

	@Test
	public void selectPlan() {
		try (Connection aConn = connect("url")) {
			// The plan text that explain produces is sent back with a QUERYPLAN header line to
			// selectPlan, which runs it. The three :next triples give 3 rows.
			final String aPlan = aConn.select("select * { ?s <urn:test:next> ?o }").explain();
			try (SelectQueryResult aResult = aConn.selectPlan("QUERYPLAN\n" + aPlan).execute()) {
				assertEquals(3, aResult.stream().count());
			}
		}
	}

	@Test
	public void pathsWithParameters() {
		// Both the connection and the result are try-with-resources, so the result is closed
		// before the connection.
		try (Connection aConn = connect("url");
		     PathQueryResult aPaths = aConn.paths("paths start ?x end ?y via <urn:test:next>")
		                                   .parameter("x", Values.iri("urn:test:a")).parameter("y", Values.iri("urn:test:c")).execute()) {
			// With ?x bound to a and ?y bound to c, the only route is a→b→c, which gives one path.
			assertEquals(1, aPaths.stream().count());
		}
	}

	/**
	 * A via pattern binding an expression of the start: every hop of the chain must see its own node.
	 */
	@Test
	public void pathsViaBindOfStart() {
		try (Connection aConn = connect("url");
		     PathQueryResult aPaths = aConn.paths("paths start ?x = <urn:test:a> end ?y via { ?x <urn:test:next> ?y . bind(str(?x) as ?sx) filter(?sx = str(?x)) }").execute()) {
			// Starting at a with no fixed end gives three paths: a→b, a→b→c and a→b→c→d.
			assertEquals(3, aPaths.stream().count());
		}
	}

	@Test
	public void pool() {
		// The pool keeps at least one connection and hands out at most two.
		final ConnectionPool aPool = ConnectionPoolConfig.using(configuration("pool")).minPool(1).maxPool(2).create();
		try {
			final Connection aFirst = aPool.obtain();
			final Connection aSecond = aPool.obtain();
			// Two obtains without a release between them must return different connections.
			assertNotSame(aFirst, aSecond);
			assertEquals(3, aFirst.size());
			// After this release, the next obtain can be served from the idle connection. Which
			// connection it gets is not asserted.
			aPool.release(aFirst);
			final Connection aAgain = aPool.obtain();
			assertTrue(aAgain.ask("ask { <urn:test:a> <urn:test:next> <urn:test:b> }").execute());
			aPool.release(aAgain);
			// Both connections are released before shutdown runs in the finally block.
			aPool.release(aSecond);
		}
		finally {
			aPool.shutdown();
		}
		// a connection released to a pool with no idle room is closed and counted once: the pool stays at its maximum
		final ConnectionPool aFull = ConnectionPoolConfig.using(configuration("pool")).maxPool(1).maxIdle(0).failAtCapacity().create();
		// With a maximum of one, a single obtain followed by a release leaves nothing outstanding,
		// so the obtain below succeeds.
		aFull.release(aFull.obtain());
		try (Connection aOne = aFull.obtain()) {
			// While aOne is held, the pool is at its maximum of one. failAtCapacity makes a
			// further obtain throw instead of waiting.
			assertThrows(DrasatorException.class, aFull::obtain);
		}
		finally {
			// Runs after try-with-resources has closed aOne.
			aFull.shutdown();
		}
	}
}
