/*
 * Restarts the server with an HS256 JWT signer and an api-token realm, then starts a workspace
 * server over a temporary file store and makes the JVM trust its certificate. Setup then registers
 * the data source "databricks", whose compute settings send jobs to that workspace and let them
 * write back to this server as the user "loader". Each test creates a database, grants loader read
 * and write on it, and runs an import or entity resolution with --compute databricks. It then
 * checks the written statements by SPARQL and sometimes checks which main class the workspace ran.
 * The JVM-wide trust-store properties set in setup are cleared after the class.
 */
package com.selrobex.drasator.virtual.cli;

import com.databricks.standin.DatabricksStandIn;
import com.selrobex.drasator.cli.CLIServerTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator-admin virtual import --compute SOURCE ...}: the import runs as a job on Databricks (the stand-in, which
 * runs it in Spark's local mode), whose loader writes the statements into the database.
 */
public class CLIVirtualComputeTest extends CLIServerTestBase {

	/**
	 * Serves both as the JDBC password of the H2 warehouse and as the token the workspace object
	 * is built with.
	 */
	private static final String TOKEN = "dapi-test-token";

	/**
	 * Built once per class. Its mainClasses() list grows with each job run, and
	 * importGraphOnCompute reads it by index.
	 */
	private static DatabricksStandIn databricks;

	/**
	 * The workspace's file store. A file written under dbfs/FileStore is passed to the import as
	 * /FileStore/<name>.
	 */
	private static File dbfs;

	@BeforeClass
	public static void startDatabricks() throws Exception {
		// the job writes back with an API token the server makes for the user
		stop();
		// The signer configuration must exist before start(), because drasator.properties points
		// at it.
		final File aJwtConf = new File(home, "jwt.yaml");
		Files.write(aJwtConf.toPath(), "signer:\n  issuer: drasator\n  algorithm: HS256\n".getBytes(StandardCharsets.UTF_8));
		// Adds the api-token realm next to the default one, and jwt.conf names the signer file
		// written just above.
		Files.write(new File(home, "drasator.properties").toPath(), ("security.realms = drasator,api-token-realm\njwt.conf = " + aJwtConf + "\n").getBytes(StandardCharsets.UTF_8));
		// Restarting picks up the rewritten properties. The file store and workspace come after
		// this so they live under the restarted server's home.
		start();
		dbfs = Files.createTempDirectory(home.toPath(), "dbfs").toFile();
		databricks = new DatabricksStandIn(dbfs, TOKEN);
		// the client trusts the workspace's certificate
		System.setProperty("javax.net.ssl.trustStore", databricks.trustStore().getPath());
		// These are JVM-wide settings, so every TLS client in this process trusts the workspace's
		// store until stopDatabricks clears them.
		System.setProperty("javax.net.ssl.trustStorePassword", DatabricksStandIn.STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// the compute data source: the workspace's SQL endpoint (here an H2 database, Databricks SQL can't be had) and its
		// external compute settings
		final String aUrl = "jdbc:h2:" + home.getAbsolutePath() + "/h2/warehouse";
		// H2 creates the warehouse database on this first connection, with these credentials,
		// which match the data source's user and password.
		try (Connection aConn = DriverManager.getConnection(aUrl, "token", TOKEN)) {
			// IF NOT EXISTS keeps setup from failing if the file database already holds T.
			aConn.createStatement().execute("CREATE TABLE IF NOT EXISTS T (ID INT)");
		}
		// Registered as "databricks" from the file name. sql.dialect and the external.compute keys
		// tie it to the workspace's host, while drasator.host.url and drasator.user.name tell the
		// job where and as whom to write back.
		drasatorAdmin("data-source", "add", file("databricks.properties",
		                                         "jdbc.url=" + aUrl + "\njdbc.username=token\njdbc.password=" + TOKEN + "\njdbc.driver=org.h2.Driver\n" +
		                                         "sql.dialect=SPARKSQL_DATABRICKS\nexternal.compute=true\n" +
		                                         "external.compute.host.name=" + databricks.hostName() + "\n" +
		                                         "drasator.host.url=" + serverURL() + "\ndatabricks.cluster.id=local\ndrasator.user.name=loader\n").toString());
		// the user the job writes as
		drasatorAdmin("user", "add", "-N", "pw_loader", "loader");
	}

	@AfterClass
	public static void stopDatabricks() {
		// Cleared even if setup failed partway, so later classes in the same JVM keep the default
		// trust store.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		// The null check is needed because setup can fail before the workspace object exists.
		if (databricks != null) {
			databricks.close();
		}
	}

	@Test
	public void importFileOnCompute() throws Exception {
		final File aCsv = new File(dbfs, "FileStore/people.csv");
		// FileStore does not exist in a fresh store, so it is created before writing.
		aCsv.getParentFile().mkdirs();
		Files.write(aCsv.toPath(), "id,name\n1,Alice\n2,Bob\n".getBytes(StandardCharsets.UTF_8));
		drasatorAdmin("db", "create", "-n", "computed");
		// loader is the user the job writes as, so it needs write on the target database. Read is
		// granted as well.
		drasatorAdmin("user", "grant", "-a", "write", "-o", "db:computed", "loader");
		drasatorAdmin("user", "grant", "-a", "read", "-o", "db:computed", "loader");
		// The CSV source block is empty, so id and name come from the file's header row.
		final String aSms = "PREFIX ex: <http://example.com/>\n" +
		                    "MAPPING\n" +
		                    "FROM CSV {\n" +
		                    "}\n" +
		                    "TO {\n" +
		                    "  ?person ex:name ?name .\n" +
		                    "} WHERE {\n" +
		                    "  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n" +
		                    "}\n";

		// The last argument is the file's path inside the workspace store, not on the local disk.
		final String aOut = drasatorAdmin("virtual", "import", "--compute", "databricks", "--named-graph", "urn:people",
		                                  "computed", file("people.sms", aSms).toString(), "/FileStore/people.csv");
		assertTrue(aOut, aOut.startsWith("Import completed successfully"));

		// ORDER BY fixes the row order, so Alice comes before Bob.
		assertEquals("name\nAlice\nBob", drasator("query", "execute", "--format", "CSV", db("computed"),
		                                          "SELECT ?name { GRAPH <urn:people> { ?p <http://example.com/name> ?name } } ORDER BY ?name")
				                                 .replace("\r", "").trim());
	}

	@Test
	public void importFileOnComputeWithoutPrefixes() throws Exception {
		final File aCsv = new File(dbfs, "FileStore/cities.csv");
		aCsv.getParentFile().mkdirs();
		// One row only, so the query that follows needs no ORDER BY.
		Files.write(aCsv.toPath(), "id,name\n1,Oslo\n".getBytes(StandardCharsets.UTF_8));
		drasatorAdmin("db", "create", "-n", "cities");
		drasatorAdmin("user", "grant", "-a", "write", "-o", "db:cities", "loader");
		drasatorAdmin("user", "grant", "-a", "read", "-o", "db:cities", "loader");
		// the mappings start with MAPPING, no prefix block before them
		final String aSms = "MAPPING\n" +
		                    "FROM CSV {\n" +
		                    "}\n" +
		                    "TO {\n" +
		                    "  ?city <http://example.com/name> ?name .\n" +
		                    "} WHERE {\n" +
		                    "  BIND(template(\"http://example.com/city/{id}\") AS ?city)\n" +
		                    "}\n";

		final String aOut = drasatorAdmin("virtual", "import", "--compute", "databricks", "--named-graph", "urn:cities",
		                                  "cities", file("cities.sms", aSms).toString(), "/FileStore/cities.csv");
		assertTrue(aOut, aOut.startsWith("Import completed successfully"));
		// The mapping uses full IRIs instead of prefixed names, since no prefix block precedes
		// MAPPING.
		assertEquals("name\nOslo", drasator("query", "execute", "--format", "CSV", db("cities"),
		                                     "SELECT ?name { GRAPH <urn:cities> { ?c <http://example.com/name> ?name } }")
				                            .replace("\r", "").trim());
	}

	@Test
	public void resolveEntitiesOnCompute() throws Exception {
		drasatorAdmin("db", "create", "-n", "people");
		// p1 and p2 differ only by a doubled space and the case of the city, p3 and p4 by the city
		// text, and p5 is unlike the others.
		drasator("data", "add", db("people"), file("people.ttl", "@prefix : <urn:test:> .\n" +
		                                                         ":p1 a :Person ; :name \"John Smith\" ; :city \"Boston\" .\n" +
		                                                         ":p2 a :Person ; :name \"Jon  Smith\" ; :city \"boston\" .\n" +
		                                                         ":p3 a :Person ; :name \"Alice Jones\" ; :city \"Denver\" .\n" +
		                                                         ":p4 a :Person ; :name \"Alice Jones\" ; :city \"Denver CO\" .\n" +
		                                                         ":p5 a :Person ; :name \"Bob Stone\" ; :city \"Austin\" .\n").toString());
		final String aQuery = "select ?person ?name ?city { ?person a <urn:test:Person> ; <urn:test:name> ?name ; <urn:test:city> ?city }";
		// The in-process run writes its matches to urn:test:inProcess, which serves as the
		// baseline for the run on compute.
		drasator("entity-resolution", "resolve", db("people"), aQuery, "person", "urn:test:inProcess");

		final String aOut = drasator("entity-resolution", "resolve", "--compute", "databricks", db("people"), aQuery, "person", "urn:test:onCompute");
		assertTrue(aOut, aOut.startsWith("Resolve completed successfully"));
		// Confirms the resolution ran as a workspace job, by the main class the workspace
		// recorded.
		assertTrue(databricks.mainClasses().toString(), databricks.mainClasses().contains("com.drasator.spark.analyzer.EntityResolution"));

		// %s is filled with the graph's suffix, so both runs are read by the same query.
		final String aEdges = "SELECT ?a ?b { GRAPH <urn:test:%s> { ?a <tag:drasator:api:entityMatch> ?b } } ORDER BY ?a ?b";
		final String aInProcess = drasator("query", "execute", "--format", "CSV", db("people"), String.format(aEdges, "inProcess"));
		// Only p1–p2 and p3–p4 are expected as matches; p5 pairs with none.
		assertEquals("a,b\nurn:test:p1,urn:test:p2\nurn:test:p3,urn:test:p4", aInProcess.replace("\r", "").trim());
		// Both outputs come from the same command, so they are compared raw, line endings
		// included.
		assertEquals(aInProcess, drasator("query", "execute", "--format", "CSV", db("people"), String.format(aEdges, "onCompute")));
	}

	@Test
	public void importGraphOnCompute() throws Exception {
		// A separate H2 file database under the test home, holding PERSON with two rows.
		final String aUrl = "jdbc:h2:" + home.getAbsolutePath() + "/h2/people";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			aConn.createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(50)); INSERT INTO PERSON VALUES (1, 'Ann'), (2, 'Bob')");
		}
		// Reuses CLIDataSourceTest's options for this URL and names the source "src" through
		// --name.
		drasatorAdmin("data-source", "add", "--name", "src", file("src.properties", CLIDataSourceTest.options(aUrl)).toString());
		drasatorAdmin("db", "create", "-n", "computedVg");
		drasatorAdmin("user", "grant", "-a", "write", "-o", "db:computedVg", "loader");
		drasatorAdmin("user", "grant", "-a", "read", "-o", "db:computedVg", "loader");
		final String aSms = "PREFIX ex: <http://example.com/>\n" +
		                    "MAPPING\nFROM SQL {\n  SELECT * FROM PERSON\n}\n" +
		                    "TO {\n  ?person ex:name ?NAME .\n}\n" +
		                    "WHERE {\n  BIND(template(\"http://example.com/person/{ID}\") AS ?person)\n}\n";
		// The count before the import makes the index of the entry this import adds.
		final int aRuns = databricks.mainClasses().size();

		// -s names the SQL source to read, so no input file follows the mappings.
		final String aOut = drasatorAdmin("virtual", "import", "--compute", "databricks", "-s", "src", "--named-graph", "urn:vg",
		                                  "computedVg", file("vg.sms", aSms).toString());
		assertTrue(aOut, aOut.startsWith("Import completed successfully"));
		// the import ran as a job on the workspace, not in process
		assertEquals("com.drasator.spark.loader.JDBC", databricks.mainClasses().get(aRuns));
		// The two rows read through the job must now be in urn:vg, in name order.
		assertEquals("name\nAnn\nBob", drasator("query", "execute", "--format", "CSV", db("computedVg"),
		                                          "SELECT ?name { GRAPH <urn:vg> { ?p <http://example.com/name> ?name } } ORDER BY ?name")
				                                 .replace("\r", "").trim());
	}
}
