/*
 * Runs the CSV and JDBC Spark loaders end to end against the test server. Each test creates its
 * own database and builds a CLI of connection, mapping, graph and source options. The test then
 * calls the loader with a shared local SparkSession and queries the named graph for the person and
 * name pairs that were written.
 */
package com.drasator.spark.loader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drasator.stark.Literal;
import com.drasator.stark.query.SelectQueryResult;
import com.google.common.collect.ImmutableSet;
import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

/**
 * The Spark loaders (local mode) read their source, turn each row into RDF by the SMS2 mapping they are given and
 * write the statements through the Drasator data source into a database of the test server, in the named graph.
 */
public class CSVLoaderTest extends ServerTestBase {

	/**
	 * The loaders write into this graph, and names reads from it.
	 */
	private static final String GRAPH = "http://example.com/people";

	/**
	 * One session serves every test: it is started before the first test and stopped after the
	 * last.
	 */
	private static SparkSession spark;

	@BeforeClass
	public static void startSpark() {
		// local[1] runs Spark in this JVM with a single worker thread, and turning the UI off
		// means no web port is opened.
		spark = SparkSession.builder().master("local[1]").appName("loader-test").config("spark.ui.enabled", "false").getOrCreate();
	}

	@AfterClass
	public static void stopSpark() {
		spark.stop();
	}

	/**
	 * A new database is created first, so every test needs its own database name.
	 */
	private static CLI cli(String theDb, String theSms) throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase(theDb).create();
		}
		CLI aCli = new CLI();
		aCli.put("drasator.server", serverURL());
		aCli.put("drasator.database", theDb);
		aCli.put("drasator.username", USER);
		aCli.put("drasator.password", PASSWORD);
		aCli.put("write.input.sms", theSms);
		aCli.put("write.ng.iri", GRAPH);
		// The data is repartitioned into one partition before it is written.
		aCli.put("spark.dataset.repartition", "1");
		return aCli;
	}

	private static Set<String> names(String theDb) {
		try (Connection aConn = connect(theDb);
		     SelectQueryResult aResult = aConn.select("select ?p ?n { graph <" + GRAPH + "> { ?p <http://example.com/name> ?n } }").execute()) {
			// Each row becomes the subject and the literal label joined by a space, which is the
			// form the expected sets use.
			return aResult.stream().map(b -> b.get("p") + " " + ((Literal) b.get("n")).label()).collect(Collectors.toSet());
		}
	}

	@Test
	public void csvRowsLoadedIntoTheDatabase() throws Exception {
		// The temp file is created under the test server's home directory.
		File aCsv = File.createTempFile("people", ".csv", home);
		// The fields are separated by semicolons, so csv.separator must be set to match, or each
		// line would read as one column.
		Files.write(aCsv.toPath(), "id;name\n1;Alice\n2;Bob\n".getBytes(StandardCharsets.UTF_8));
		// The FROM CSV block is empty, and the template reads the id column by its header name.
		CLI aCli = cli("csvload", "PREFIX ex: <http://example.com/>\n" +
		                          "MAPPING\n" +
		                          "FROM CSV {\n" +
		                          "}\n" +
		                          "TO {\n" +
		                          "  ?person ex:name ?name .\n" +
		                          "} WHERE {\n" +
		                          "  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n" +
		                          "}\n");
		aCli.put("csv.location", aCsv.getAbsolutePath());
		aCli.put("csv.separator", ";");

		new CSV().load(spark, aCli);

		assertEquals(ImmutableSet.of("http://example.com/person/1 Alice", "http://example.com/person/2 Bob"), names("csvload"));
	}

	@Test
	public void jdbcRowsLoadedIntoTheDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
		// the loader's own connection still sees the table.
		String aUrl = "jdbc:h2:mem:loader;DB_CLOSE_DELAY=-1";
		try (java.sql.Connection aH2 = DriverManager.getConnection(aUrl, "sa", "")) {
			aH2.createStatement().execute("CREATE TABLE PEOPLE(ID INT, NAME VARCHAR(20))");
			aH2.createStatement().execute("INSERT INTO PEOPLE VALUES (1, 'Alice'), (2, 'Bob'), (3, 'Carol')");
		}
		// The source query keeps IDs below 3, so Carol is never loaded. The mapping uses the
		// upper-case column names that the query returns.
		CLI aCli = cli("jdbcload", "PREFIX ex: <http://example.com/>\n" +
		                           "MAPPING\n" +
		                           "FROM SQL {\n" +
		                           "  SELECT ID, NAME FROM PEOPLE WHERE ID < 3\n" +
		                           "}\n" +
		                           "TO {\n" +
		                           "  ?person ex:name ?NAME .\n" +
		                           "} WHERE {\n" +
		                           "  BIND(template(\"http://example.com/person/{ID}\") AS ?person)\n" +
		                           "}\n");
		aCli.put("jdbc.url", aUrl);
		aCli.put("jdbc.driver", "org.h2.Driver");
		aCli.put("jdbc.username", "sa");
		aCli.put("jdbc.password", "");

		new JDBC().load(spark, aCli);

		// Only the two rows the query kept are in the graph.
		assertEquals(ImmutableSet.of("http://example.com/person/1 Alice", "http://example.com/person/2 Bob"), names("jdbcload"));
	}
}
