/*
 * Sets up an H2 file database holding a two-row person table and registers it once per class as
 * the data source "people". Each test then drives the admin command line, or the
 * VirtualGraphAdminConnection view of an admin connection, and checks the printed message or the
 * returned metadata. Tests that add, remove, share or rewrite a source mostly work on a source of
 * their own under another name. options() builds the connection properties text that the other
 * virtual-graph test classes reuse for their own H2 databases.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CLIServerTestBase;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.gson.JsonObject;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Data sources on an H2 database in process: {@code drasator-admin data-source ...} and the data source metadata
 * routes.
 */
public class CLIDataSourceTest extends CLIServerTestBase {

	/**
	 * Set once in createSource(). Every source built through properties() points at this same
	 * database.
	 */
	private static String url;

	@BeforeClass
	public static void createSource() throws Exception {
		// The database file sits under the test home. Without IFEXISTS in the URL, H2 creates it
		// on the first connection.
		url = "jdbc:h2:" + home.getAbsolutePath() + "/h2/people";
		try (Connection aConn = DriverManager.getConnection(url, "sa", "");
		     java.sql.Statement aStmt = aConn.createStatement()) {
			aStmt.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50), city VARCHAR(50))");
			aStmt.execute("INSERT INTO person VALUES (1, 'Ann', 'Paris'), (2, 'Bob', 'Oslo')");
		}
		drasatorAdmin("data-source", "add", properties("people"));
	}

	/**
	 * Each key is on a line of its own, and the text ends with a newline, so callers can append
	 * more keys (sql.schemas, unavailable.allow). It is package-private because
	 * CLIVirtualComputeTest and CLIVirtualGraphTest call it.
	 */
	static String options(final String theUrl) {
		return "jdbc.url=" + theUrl + "\njdbc.username=sa\njdbc.password=\njdbc.driver=org.h2.Driver\n";
	}

	/**
	 * Writes "<name>.properties" holding options(url) and returns its path. The file name sets the
	 * source name unless --name is given.
	 */
	private static String properties(final String theName) throws Exception {
		return file(theName + ".properties", options(url)).toString();
	}

	private static VirtualGraphAdminConnection vg(final AdminConnection theConn) {
		return theConn.as(VirtualGraphAdminConnection.class);
	}

	@Test
	public void add() throws Exception {
		// With no --name, the message carries the file's base name "added".
		assertEquals("Successfully added data source added", drasatorAdmin("data-source", "add", properties("added")).trim());
		// The same file is registered a second time, this time under the name given by --name.
		assertEquals("Successfully added data source other", drasatorAdmin("data-source", "add", "--name", "other", properties("added")).trim());
		final String aUpdated = file("added.properties", options(url) + "sql.schemas=PUBLIC\n").toString();
		// Without --overwrite, adding "added" again would hit the existing source. The options
		// output then shows the key the rewritten file added.
		drasatorAdmin("data-source", "add", "--overwrite", aUpdated);
		assertTrue(drasatorAdmin("data-source", "options", "added").contains("sql.schemas=PUBLIC"));
	}

	@Test
	public void list() throws Exception {
		final String aOut = drasatorAdmin("data-source", "list");
		// (?s) lets .* span the table's other lines. For "people" both flag columns read true; the
		// online test shows the third column turning false for a source whose database is missing.
		assertTrue(aOut, aOut.matches("(?s).*data-source://people\\s*\\|\\s*true\\s*\\|\\s*true\\s*\\|\\s*http://system.drasator.com/registry/JdbcDataSource.*"));
	}

	@Test
	public void options() throws Exception {
		final String aOut = drasatorAdmin("data-source", "options", "people");
		assertTrue(aOut, aOut.contains("jdbc.driver=org.h2.Driver"));
		assertTrue(aOut, aOut.contains("jdbc.username=sa"));
	}

	@Test
	public void remove() throws Exception {
		drasatorAdmin("data-source", "add", properties("removed"));
		assertEquals("Successfully removed data source removed", drasatorAdmin("data-source", "remove", "removed").trim());
		assertFalse(drasatorAdmin("data-source", "list").contains("removed"));
		// Removing a source a second time yields a not-found message, checked here as the
		// command's output.
		assertEquals("Data source does not exist: removed", drasatorAdmin("data-source", "remove", "removed").trim());
	}

	@Test
	public void share() throws Exception {
		// a virtual graph given the connection options has a private data source of its own
		drasatorAdmin("virtual", "add", properties("shared"));
		// Each block opens its own admin connection, so the sharable flag is read after the share
		// command has run, not cached from before.
		try (AdminConnection aConn = admin()) {
			// A virtual graph added from bare connection options gets a private source of the same
			// name, "shared", which is not sharable until shared.
			assertFalse(vg(aConn).getDataSourceInfo("shared").isSharable());
		}
		assertEquals("Successfully shared data source shared", drasatorAdmin("data-source", "share", "shared").trim());
		try (AdminConnection aConn = admin()) {
			assertTrue(vg(aConn).getDataSourceInfo("shared").isSharable());
		}
	}

	@Test
	public void online() throws Exception {
		// the database does not exist yet: the source is registered offline
		final String aUrl = url + "-later";
		// IFEXISTS=TRUE stops H2 from creating the file, so connecting fails.
		// unavailable.allow=true lets the add go through anyway, with the source registered
		// offline.
		drasatorAdmin("data-source", "add", file("later.properties", options(aUrl + ";IFEXISTS=TRUE") + "unavailable.allow=true\n").toString());
		assertTrue(drasatorAdmin("data-source", "list").matches("(?s).*data-source://later\\s*\\|\\s*true\\s*\\|\\s*false.*"));
		// Connecting without IFEXISTS creates the empty database, so "online" can now reach it.
		DriverManager.getConnection(aUrl, "sa", "").close();
		assertEquals("Successfully brought online data source later", drasatorAdmin("data-source", "online", "later").trim());
		assertTrue(drasatorAdmin("data-source", "list").matches("(?s).*data-source://later\\s*\\|\\s*true\\s*\\|\\s*true.*"));
	}

	@Test
	public void test() throws Exception {
		assertEquals("Data source people test was successful", drasatorAdmin("data-source", "test", "people").trim());
		try (AdminConnection aConn = admin()) {
			final Properties aOptions = new Properties();
			aOptions.load(new java.io.StringReader(options(url)));
			// Checks the same options without registering a source. The test passes as long as no
			// exception is thrown.
			vg(aConn).testNewConnection(aOptions);
		}
	}

	@Test
	public void refreshCounts() throws Exception {
		assertEquals("Successfully refreshed counts for all tables accessible to data source people", drasatorAdmin("data-source", "refresh-counts", "people").trim());
		// H2 stores unquoted identifiers in upper case, so the table is named PERSON, not person.
		assertEquals("Successfully refreshed counts for table PERSON from data source people", drasatorAdmin("data-source", "refresh-counts", "people", "PERSON").trim());
	}

	@Test
	public void refreshMetadata() throws Exception {
		assertEquals("Successfully refreshed metadata for all tables accessible to data source people", drasatorAdmin("data-source", "refresh-metadata", "people").trim());
		assertEquals("Successfully refreshed metadata for table PERSON from data source people", drasatorAdmin("data-source", "refresh-metadata", "people", "PERSON").trim());
	}

	@Test
	public void query() throws Exception {
		final String aOut = drasatorAdmin("data-source", "query", "--format", "CSV", "people", "SELECT name, city FROM person ORDER BY id");
		// Stripping \r makes the check independent of the platform's line ending. H2 reports the
		// column names in upper case.
		assertEquals("\"NAME\",\"CITY\"\n\"Ann\",\"Paris\"\n\"Bob\",\"Oslo\"", aOut.replace("\r", "").trim());
	}

	@Test
	public void queryFileToOutput() throws Exception {
		// Two statements separated by ';' are passed as a file path in place of SQL text.
		final Path aQueries = file("queries.sql", "SELECT name FROM person WHERE id = 1;\nSELECT city FROM person WHERE id = 2");
		final Path aOutput = aQueries.resolveSibling("out.csv");
		drasatorAdmin("data-source", "query", "--format", "CSV", "--output", aOutput.toString(), "people", aQueries.toString());
		// Both result sets go into one output file, one after the other, each with its own header
		// row.
		assertEquals("\"NAME\"\n\"Ann\"\n\"CITY\"\n\"Oslo\"",
		             new String(Files.readAllBytes(aOutput), StandardCharsets.UTF_8).replace("\r", "").trim());
	}

	@Test
	public void queryPlusAndPercent() throws Exception {
		// '+' and '%' must reach the database as written. Only Ann matches 'A%', and 1+1 gives 2.
		final String aOut = drasatorAdmin("data-source", "query", "--format", "CSV", "people", "SELECT id+1 AS n FROM person WHERE name LIKE 'A%'");
		assertEquals("\"N\"\n\"2\"", aOut.replace("\r", "").trim());
	}

	@Test
	public void queryNonAscii() throws Exception {
		final String aOut = drasatorAdmin("data-source", "query", "--format", "CSV", "people", "SELECT 'Z\u00fcrich' AS city FROM person WHERE id = 1");
		assertEquals("\"CITY\"\n\"Z\u00fcrich\"", aOut.replace("\r", "").trim());
	}

	@Test
	public void tableMetadataNonAscii() throws Exception {
		// A separate database, so its only table is the non-ASCII one.
		final String aUrl = url + "-umlaut";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "");
		     java.sql.Statement aStmt = aConn.createStatement()) {
			// Quoting keeps the non-ASCII name exactly as given, where an unquoted name would be
			// upper-cased.
			aStmt.execute("CREATE TABLE \"\u00d6RT\" (id INT PRIMARY KEY)");
		}
		drasatorAdmin("data-source", "add", "--name", "umlaut", file("umlaut.properties", options(aUrl)).toString());
		try (AdminConnection aConn = admin()) {
			final JsonObject aTable = vg(aConn).getDataSourceTables("umlaut").get(0).getAsJsonObject();
			// Catalog, schema and table type are taken from the table listing, so the lookup needs
			// no knowledge of how H2 names them.
			final JsonObject aJson = vg(aConn).getTableMetadataJson("umlaut", aTable.get("catalog").getAsString(), aTable.get("schema").getAsString(),
			                                                       "\u00d6RT", aTable.get("table_type").getAsString());
			assertEquals(aJson.toString(), 1, aJson.getAsJsonArray("columns").size());
		}
	}

	@Test
	public void metadata() throws Exception {
		try (AdminConnection aConn = admin()) {
			final VirtualGraphAdminConnection aVg = vg(aConn);
			// Refreshing first guarantees the metadata mentions PERSON before it is read.
			aVg.refreshMetadata("people", "PERSON");
			final java.util.Set<com.drasator.stark.Statement> aMetadata = aVg.getDataSourceMetadata("people");
			assertTrue(aMetadata.toString(), aMetadata.toString().contains("PERSON"));
			// Writes back the set just read, so the statement count must stay the same.
			aVg.replaceDataSourceMetadata("people", aMetadata);
			assertEquals(aMetadata.size(), aVg.getDataSourceMetadata("people").size());
			assertTrue(aVg.getDataSourceInfo("people").isAvailable());
			final String aTypes = aVg.getDbTypeOptionsDescription();
			// On failure, the message shows at most the first 300 characters of the description.
			assertTrue(aTypes.substring(0, Math.min(300, aTypes.length())), aTypes.contains("H2"));
		}
	}

	@Test
	public void tables() throws Exception {
		// A source of its own, so replacing its metadata leaves "people" untouched.
		drasatorAdmin("data-source", "add", properties("tables"));
		try (AdminConnection aConn = admin()) {
			final VirtualGraphAdminConnection aVg = vg(aConn);
			// Index 0 is safe because the database has only the PERSON table.
			final JsonObject aTable = aVg.getDataSourceTables("tables").get(0).getAsJsonObject();
			assertEquals(aTable.toString(), "PERSON", aTable.get("table_name").getAsString());
			final String aCatalog = aTable.get("catalog").getAsString(), aSchema = aTable.get("schema").getAsString();
			final String aType = aTable.get("table_type").getAsString();

			final Set<Statement> aMetadata = aVg.getTableMetadataRdf("tables", aCatalog, aSchema, "PERSON", aType);
			assertTrue(aMetadata.toString(), aMetadata.toString().contains("\"CITY\""));
			final JsonObject aJson = aVg.getTableMetadataJson("tables", aCatalog, aSchema, "PERSON", aType);
			assertEquals(aJson.toString(), 3, aJson.getAsJsonArray("columns").size());
			assertEquals(aJson.toString(), "[\"ID\"]", aJson.get("primary_key").toString());

			// the table's metadata without its column CITY
			final Set<Value> aCity = aMetadata.stream().filter(s -> s.object().equals(Values.literal("CITY"))).map(Statement::subject).collect(Collectors.toSet());
			// Drops every statement that has a CITY column node as its subject or object, which
			// removes the column's own description and the table's link to it.
			final Set<Statement> aWithoutCity = aMetadata.stream().filter(s -> !aCity.contains(s.subject()) && !aCity.contains(s.object())).collect(Collectors.toSet());
			// A snapshot taken before the replacement, used later to restore all of the source's
			// metadata.
			final Set<Statement> aAll = aVg.getDataSourceMetadata("tables");
			aVg.replaceTableMetadata("tables", aCatalog, aSchema, "PERSON", aType, aWithoutCity, Collections.emptyMap());
			// The stored table metadata must come back exactly as written.
			assertEquals(aWithoutCity, aVg.getTableMetadataRdf("tables", aCatalog, aSchema, "PERSON", aType));
			assertFalse(aVg.getDataSourceMetadata("tables").toString().contains("\"CITY\""));

			aVg.replaceAllMetadata("tables", aAll, Collections.emptyMap());
			// Restoring the snapshot must give back the table metadata read before CITY was
			// removed.
			assertEquals(aMetadata, aVg.getTableMetadataRdf("tables", aCatalog, aSchema, "PERSON", aType));
		}
	}
}
