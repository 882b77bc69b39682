package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedQuery;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cli.CLIServerTestBase;

import com.google.common.collect.Iterables;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code cache} group of {@code drasator-admin} and the cache routes, run against the test server, with a second
 * server on this machine (started as the test base starts one, in a home of its own, behind the same licence mock) as
 * the cache target.
 */
public class AdminCacheCommandsTest extends CLIServerTestBase {

	@BeforeClass
	public static void startTargetServer() throws Exception {
		startTarget();
	}

	@AfterClass
	public static void stopTargetServer() {
		stopTarget();
	}

	private static String target() {
		return "127.0.0.1:" + targetPort;
	}

	private static AdminConnection targetAdmin() {
		return AdminConnectionConfiguration.toServer(targetURL()).credentials(USER, PASSWORD).connect();
	}

	/**
	 * Each test has the target server registered as the cache target {@code t} and leaves it unregistered, with no
	 * cache database on it (only one registration of a server can hold its cache database).
	 */
	@Before
	public void addTarget() {
		drasatorAdmin("cache", "target", "add", "t", target(), USER, PASSWORD);
	}

	@After
	public void clearTarget() {
		try (CacheAdminConnection aCache = admin().as(CacheAdminConnection.class); AdminConnection aTarget = targetAdmin()) {
			if (aCache.getTargets().stream().anyMatch(t -> t.getName().equals("t"))) {
				aCache.orphanTarget("t");
			}
			if (aTarget.list().contains("drasator-cache")) {
				aTarget.drop("drasator-cache");
			}
		}
	}

	/**
	 * A database of the test server with one triple in the named graph {@code urn:g:people}.
	 */
	private static void createSource(final String theDb) throws Exception {
		drasatorAdmin("db", "create", "-n", theDb, "--", file("data.trig", "<urn:g:people> { <urn:a> <urn:knows> <urn:b> }").toString());
	}

	private static long cachedTriples(final String theCache) {
		try (Connection aConn = ConnectionConfiguration.to("drasator-cache").server(targetURL()).credentials(USER, PASSWORD).connect()) {
			return aConn.select("select * { graph <" + theCache + "> { ?s ?p ?o } }").execute().stream().count();
		}
	}

	@Test
	public void targetAddListRemoveOrphan() throws Exception {
		final String aList = drasatorAdmin("cache", "target", "list");
		assertTrue(aList, aList.contains(" t ") && aList.contains("127.0.0.1") && aList.contains(String.valueOf(targetPort)));
		try (AdminConnection aTarget = targetAdmin()) {
			assertTrue(aTarget.list().contains("drasator-cache"));
			// remove destroys the cache database on the target, orphan keeps it
			drasatorAdmin("cache", "target", "remove", "t");
			assertFalse(drasatorAdmin("cache", "target", "list").contains(" t "));
			assertFalse(aTarget.list().contains("drasator-cache"));
			drasatorAdmin("cache", "target", "add", "t2", target(), USER, PASSWORD);
			assertTrue(drasatorAdmin("cache", "target", "list").contains(" t2 "));
			drasatorAdmin("cache", "target", "orphan", "t2");
			assertFalse(drasatorAdmin("cache", "target", "list").contains(" t2 "));
			assertTrue(aTarget.list().contains("drasator-cache"));
		}
	}

	/**
	 * A removed target's cached datasets stay removed when the server starts again (its cache database is gone).
	 */
	@Test
	public void removedTargetsCachesStayRemoved() throws Exception {
		createSource("cacheGone");
		drasatorAdmin("cache", "create", "cache://gone", "--graph", "urn:g:people", "--target", "t", "--database", "cacheGone");
		drasatorAdmin("cache", "target", "remove", "t");
		drasatorAdmin("cache", "target", "add", "t", target(), USER, PASSWORD);
		// the server starts again (the target too, for the others: the metrics registry holds one server's)
		stopTarget();
		stop();
		start();
		startTarget();
		try (CacheAdminConnection aCache = admin().as(CacheAdminConnection.class)) {
			assertTrue(aCache.getCachedGraphs().isEmpty());
		}
	}

	@Test
	public void createNamedGraphCache() throws Exception {
		createSource("cacheGraph");
		final String aOut = drasatorAdmin("cache", "create", "cache://people", "--graph", "urn:g:people", "--target", "t", "--database", "cacheGraph");
		assertTrue(aOut, aOut.contains("Cached graph with 1 triples"));
		assertEquals(1, cachedTriples("cache://people"));
		// the time of its first refresh is an instant, with its zone
		final String aStatus = drasatorAdmin("cache", "status", "cache://people");
		assertTrue(aStatus, aStatus.matches("(?s).*cache://people.*(Z|[+-]\\d\\d:\\d\\d)\\s*\\|.*"));
	}

	@Test
	public void createQueryCache() throws Exception {
		createSource("cacheQuery");
		final String aOut = drasatorAdmin("cache", "create", "cache://knows", "--query", "select ?s ?o { graph ?g { ?s <urn:knows> ?o } }",
		                                  "--target", "t", "--database", "cacheQuery");
		assertTrue(aOut, aOut.contains("Cached query with 1 solutions"));
		final String aStatus = drasatorAdmin("cache", "status", "cache://knows");
		assertTrue(aStatus, aStatus.contains("query") && aStatus.contains(" t "));
		// an ordinary query on the database runs beside the cached query
		assertEquals("s,o\nurn:a,urn:b\n", drasator("query", "execute", "-f", "CSV", db("cacheQuery"), "select ?s ?o { graph <urn:g:people> { ?s <urn:knows> ?o } }").replace("\r\n", "\n"));
		// the cached query answers from the cache, which lacks the source's new triple
		drasator("query", "execute", db("cacheQuery"), "insert data { graph <urn:g:people> { <urn:b> <urn:knows> <urn:c> } }");
		assertEquals("s,o\nurn:a,urn:b\n", drasator("query", "execute", "-f", "CSV", db("cacheQuery"), "select ?s ?o { graph ?g { ?s <urn:knows> ?o } }").replace("\r\n", "\n"));
		// another database's same query reads that database
		drasatorAdmin("db", "create", "-n", "cacheQueryOther");
		drasator("query", "execute", db("cacheQueryOther"), "insert data { graph <urn:g:people> { <urn:c> <urn:knows> <urn:d> } }");
		assertEquals("s,o\nurn:c,urn:d\n", csv("cacheQueryOther", "select ?s ?o { graph ?g { ?s <urn:knows> ?o } }"));
	}

	@Test
	public void statusRefreshDrop() throws Exception {
		createSource("cacheRefresh");
		drasatorAdmin("cache", "create", "cache://refreshed", "--graph", "urn:g:people", "--target", "t", "--database", "cacheRefresh");
		drasator("query", "execute", db("cacheRefresh"), "insert data { graph <urn:g:people> { <urn:b> <urn:knows> <urn:c> } }");
		String aStatus = drasatorAdmin("cache", "status", "cache://refreshed");
		assertTrue(aStatus, aStatus.matches("(?s).*cache://refreshed\\s*\\|\\s*graph\\s*\\|\\s*t\\s*\\|\\s*1\\s*\\|.*"));
		final String aRefresh = drasatorAdmin("cache", "refresh", "cache://refreshed");
		assertTrue(aRefresh, aRefresh.contains("Refreshed cached graph with 2 triples"));
		aStatus = drasatorAdmin("cache", "status", "--all");
		assertTrue(aStatus, aStatus.matches("(?s).*cache://refreshed\\s*\\|\\s*graph\\s*\\|\\s*t\\s*\\|\\s*2\\s*\\|.*"));
		assertTrue(drasatorAdmin("cache", "drop", "cache://refreshed").contains("Dropped cached dataset"));
		assertFalse(drasatorAdmin("cache", "status", "--all").contains("cache://refreshed"));
		assertEquals(0, cachedTriples("cache://refreshed"));
	}

	@Test
	public void routesListCachedGraphsAndQueries() throws Exception {
		createSource("cacheRoutes");
		drasatorAdmin("cache", "create", "cache://routesGraph", "--graph", "urn:g:people", "--target", "t", "--database", "cacheRoutes");
		drasatorAdmin("cache", "create", "cache://routesQuery", "--query", "select * { graph ?g { ?s ?p ?o } }", "--target", "t", "--database", "cacheRoutes");
		// GET admin/cache/graphs and admin/cache/queries through the typed view of the admin connection
		try (CacheAdminConnection aCache = admin().as(CacheAdminConnection.class)) {
			final CachedGraph aGraph = Iterables.getOnlyElement(aCache.getCachedGraphs());
			assertEquals("cache://routesGraph", aGraph.getName().toString());
			assertEquals("urn:g:people", aGraph.getGraphName().toString());
			assertEquals("t", aGraph.getTarget().getName());
			final CachedQuery aQuery = Iterables.getOnlyElement(aCache.getCachedQueries());
			assertEquals("cache://routesQuery", aQuery.getName().toString());
			assertEquals("cacheRoutes", aQuery.getDatabase());
		}
	}

	@Test
	public void queryReadsTheCachedGraph() throws Exception {
		createSource("cacheRead");
		drasatorAdmin("cache", "create", "cache://read", "--graph", "urn:g:people", "--target", "t", "--database", "cacheRead");
		// the source changes, the cache is not refreshed: the query of the graph reads the cache on the target
		drasator("query", "execute", db("cacheRead"), "insert data { graph <urn:g:people> { <urn:b> <urn:knows> <urn:c> } }");
		final String aOut = drasator("query", "execute", "-f", "CSV", db("cacheRead"), "select ?s ?o { graph <urn:g:people> { ?s <urn:knows> ?o } }");
		assertEquals("s,o\nurn:a,urn:b\n", aOut.replace("\r\n", "\n"));
		// the source holds both (a graph variable is not rewritten to the cache)
		final String aSource = drasator("query", "execute", "-f", "CSV", db("cacheRead"), "select ?s ?o { graph ?g { ?s <urn:knows> ?o } }");
		assertEquals(aSource, 3, aSource.split("\n").length);
	}

	/**
	 * The patterns beside a cached query's pattern read the database: OPTIONAL, UNION, MINUS and FILTER NOT EXISTS answer as
	 * without it.
	 */
	@Test
	public void queryCacheBesideOtherPatterns() throws Exception {
		drasatorAdmin("db", "create", "-n", "cacheBeside");
		drasator("query", "execute", db("cacheBeside"), "insert data { <urn:g1> <urn:p> <urn:o1> . <urn:g2> <urn:p> <urn:o2> }");
		drasatorAdmin("cache", "create", "cache://beside", "--query", "select ?s ?o { ?s <urn:p> ?o }", "--target", "t", "--database", "cacheBeside");
		drasator("query", "execute", db("cacheBeside"), "insert data { <urn:g1> <urn:name> 'one' . <urn:g9> <urn:name> 'nine' }");
		assertEquals("s,n\nurn:g1,one\nurn:g2,\n", csv("cacheBeside", "select ?s ?n { ?s <urn:p> ?o optional { ?s <urn:name> ?n } } order by ?s"));
		assertEquals("s\nurn:g1\nurn:g1\nurn:g2\nurn:g9\n", csv("cacheBeside", "select ?s { { ?s <urn:p> ?o } union { ?s <urn:name> ?n } } order by ?s"));
		assertEquals("s\nurn:g2\n", csv("cacheBeside", "select ?s { ?s <urn:p> ?o minus { ?s <urn:name> ?n } }"));
		assertEquals("s\nurn:g2\n", csv("cacheBeside", "select ?s { ?s <urn:p> ?o filter not exists { ?s <urn:name> ?n } }"));
	}

	private static String csv(final String theDb, final String theQuery) {
		return drasator("query", "execute", "-f", "CSV", db(theDb), theQuery).replace("\r\n", "\n");
	}

	/**
	 * A cached query over a virtual graph of its database, in the SERVICE form, answers that graph's query in the GRAPH
	 * and the SERVICE form.
	 */
	@Test
	public void queryCacheOverVirtualGraph() throws Exception {
		try (java.sql.Connection aSql = java.sql.DriverManager.getConnection("jdbc:h2:mem:citizens;DB_CLOSE_DELAY=-1", "sa", "");
		     java.sql.Statement aStatement = aSql.createStatement()) {
			aStatement.execute("create table CITIZEN (ID int primary key, NAME varchar(20))");
			aStatement.execute("insert into CITIZEN values (1, 'Ann')");
			drasatorAdmin("db", "create", "-n", "cacheVirtual");
			drasatorAdmin("virtual", "add", "--name", "citizens", "--database", "cacheVirtual",
			              file("citizens.properties", "jdbc.url=jdbc:h2:mem:citizens;DB_CLOSE_DELAY=-1\njdbc.username=sa\njdbc.password=\njdbc.driver=org.h2.Driver\n").toString(),
			              file("citizens.sms", "MAPPING\nFROM SQL { SELECT * FROM CITIZEN }\nTO { ?p <urn:name> ?NAME }\nWHERE { BIND(template(\"urn:citizen/{ID}\") AS ?p) }\n").toString());
			final String aQuery = "select ?p ?n { service <virtual://citizens> { ?p <urn:name> ?n } }";
			final String aOut = drasatorAdmin("cache", "create", "cache://citizens", "--query", aQuery, "--target", "t", "--database", "cacheVirtual");
			assertTrue(aOut, aOut.contains("Cached query with 1 solutions"));
			// the table changes, the cache is not refreshed: the graph's query reads the cache
			aStatement.execute("insert into CITIZEN values (2, 'Bob')");
		}
		assertEquals("p,n\nurn:citizen/1,Ann\n", csv("cacheVirtual", "select ?p ?n { service <virtual://citizens> { ?p <urn:name> ?n } }"));
		assertEquals("p,n\nurn:citizen/1,Ann\n", csv("cacheVirtual", "select ?p ?n { graph <virtual://citizens> { ?p <urn:name> ?n } }"));
	}

	@Test
	public void createVirtualGraphCache() throws Exception {
		try (java.sql.Connection aSql = java.sql.DriverManager.getConnection("jdbc:h2:mem:people;DB_CLOSE_DELAY=-1", "sa", "");
		     java.sql.Statement aStatement = aSql.createStatement()) {
			aStatement.execute("create table PERSON (ID int primary key, NAME varchar(20))");
			aStatement.execute("insert into PERSON values (1, 'Ann'), (2, 'Bob')");
		}
		final String aProperties = file("people.properties", "jdbc.url=jdbc:h2:mem:people;DB_CLOSE_DELAY=-1\njdbc.username=sa\njdbc.password=\njdbc.driver=org.h2.Driver\n").toString();
		final String aMappings = file("people.sms", "MAPPING\nFROM SQL { SELECT * FROM PERSON }\nTO { ?p <urn:name> ?NAME }\nWHERE { BIND(template(\"urn:person/{ID}\") AS ?p) }\n").toString();
		drasatorAdmin("virtual", "add", aProperties, aMappings);
		// the target copies the virtual graph into the cache itself (COPY on the target): it has the graph registered too
		assertEquals(0, CLI.instance().execute("--server", targetURL(), "virtual", "add", aProperties, aMappings));
		final String aOut = drasatorAdmin("cache", "create", "cache://vpeople", "--graph", "virtual://people", "--target", "t");
		assertTrue(aOut, aOut.contains("Cached graph with 2 triples"));
		assertEquals(2, cachedTriples("cache://vpeople"));
	}
}
