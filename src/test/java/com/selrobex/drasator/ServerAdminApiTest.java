/*
 * Checks the admin client and the typed views that `as(...)` returns from a connection or an admin
 * connection, all against the server that the inherited test base provides. One searchable
 * database, "views", is built once from a small Turtle snippet before any test runs. Most tests
 * read or change that database, so they share its two triples and need it to be online. The other
 * tests create, take offline, bring online and drop their own databases, users and roles, each
 * through an admin connection opened per test in try-with-resources. One test skips the client and
 * posts to the verify endpoint itself, then parses the JSON reply with Jackson.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.docs.StardocsConnection;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.watchdog.WatchdogConnection;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import graphql.ExecutionResult;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The admin API over HTTP (disk and memory databases, drop, offline and online, users and roles, status) and the typed
 * views that {@code as(...)} hands out.
 */
public class ServerAdminApiTest extends ServerTestBase {

	/**
	 * Two triples: the type statement for alice and her name literal. The size check of 2 and the
	 * searches for "Alice" depend on exactly these.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice a :Person ; :name \"Alice Smith\" .\n";

	/**
	 * Runs once for the class, so every test that connects to "views" sees the same database and
	 * whatever earlier tests left in it. Setting SEARCHABLE is what gives the search view
	 * something to find.
	 */
	@BeforeClass
	public static void createDatabase() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("views").set(SearchOptions.SEARCHABLE, true).create(turtle(DATA));
		}
	}

	@Test
	public void databases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.disk("onDisk").create(turtle(DATA));
			aAdmin.memory("inMemory").create(turtle(DATA));
			// Uses containsAll rather than equality because the shared server also lists "views"
			// and the databases made by other tests.
			assertTrue(aAdmin.list().containsAll(ImmutableSet.of("onDisk", "inMemory")));
			try (Connection aConn = connect("inMemory")) {
				// DATA holds two triples, so a size of 2 shows the memory database was loaded in
				// full.
				assertEquals(2, aConn.size());
			}

			// Taking the database offline clears its ONLINE option, which get reads back. Bringing
			// it online again sets the option back.
			aAdmin.offline("onDisk");
			assertFalse(aAdmin.get("onDisk", com.selrobex.drasator.db.DatabaseOptions.ONLINE));
			aAdmin.online("onDisk");
			assertTrue(aAdmin.get("onDisk", com.selrobex.drasator.db.DatabaseOptions.ONLINE));

			aAdmin.drop("inMemory");
			assertFalse(aAdmin.list().contains("inMemory"));

			// The test asserts only that at least one status key starts with "dbms.". The whole
			// map is printed if that fails.
			final Map<String, Object> aStatus = aAdmin.currentStatus(true);
			assertTrue(aStatus.toString(), aStatus.keySet().stream().anyMatch(k -> k.startsWith("dbms.")));
		}
	}

	@Test
	public void usersAndRoles() {
		try (AdminConnection aAdmin = admin()) {
			final UserManager aUsers = aAdmin.getUserManager();
			final RoleManager aRoles = aAdmin.getRoleManager();
			// The role must exist before addUserRole can give it to bob.
			aRoles.addRole("auditor");
			aUsers.addUser("bob", false, "secret".toCharArray());
			aUsers.addUserRole("bob", "auditor");
			assertTrue(aUsers.getAllUsers().contains("bob"));
			// Copying into ImmutableSet makes the comparison independent of the type and order of
			// the returned collection.
			assertEquals(ImmutableSet.of("auditor"), ImmutableSet.copyOf(aUsers.getUserRoles("bob")));
			assertEquals(ImmutableSet.of("bob"), ImmutableSet.copyOf(aRoles.getUsersWithRole("auditor")));
			// The user is deleted first, so the role has no members left when it is removed.
			aUsers.deleteUser("bob");
			aRoles.deleteRole("auditor", true);
			assertFalse(aUsers.getAllUsers().contains("bob"));
			assertFalse(aRoles.getAllRoles().contains("auditor"));
		}
	}

	@Test
	public void views() {
		try (Connection aConn = connect("views")) {
			// No constraints have been added to "views", so its constraint list is empty.
			assertTrue(aConn.as(ICVConnection.class).getConstraints().isEmpty());

			final SearchConnection aSearch = aConn.as(SearchConnection.class);
			// Only one resource matches "Alice". With offset 1 that single hit is skipped and the
			// result is empty.
			assertFalse(aSearch.search().query("Alice").offset(1).search().iterator().hasNext());
			// a new search does not keep the last one's offset
			final SearchResults aResults = aSearch.search().query("Alice").search();
			assertTrue(aResults.iterator().hasNext());

			// Only the error list is asserted, and it is printed on failure. The data returned for
			// Person is not checked.
			final ExecutionResult aGraphQL = aConn.as(GraphQLConnection.class).graphql("{ Person { name } }").execute();
			assertTrue(aGraphQL.getErrors().toString(), aGraphQL.getErrors().isEmpty());

			// Expects 0 because the docs reindex test deletes the document it stores in this same
			// database.
			assertEquals(0, aConn.as(StardocsConnection.class).documentCount());

			final Map<String, Object> aDBMS = aConn.as(WatchdogConnection.class).getDBMS();
			// The dbms.databases entry is turned into text and must mention the shared database by
			// name.
			assertTrue(aDBMS.toString(), aDBMS.get("dbms.databases").toString().contains("name=\"views\""));
		}
		try (AdminConnection aAdmin = admin()) {
			// No virtual graphs or cache targets are ever set up, so both lists are expected to be
			// empty.
			assertTrue(aAdmin.as(VirtualGraphAdminConnection.class).getVirtualGraphInfos().isEmpty());
			assertTrue(aAdmin.as(CacheAdminConnection.class).getTargets().isEmpty());
		}
	}

	/**
	 * A searchable database copied and backed up: its search index is opened again when it comes online.
	 */
	@Test
	public void searchableCopyAndBackup() {
		try (AdminConnection aAdmin = admin()) {
			// The source is taken offline for the copy. The finally block brings it back online
			// even if copy throws, because other tests need "views" online.
			aAdmin.offline("views");
			try {
				aAdmin.copy("views", "viewsCopy");
			}
			finally {
				aAdmin.online("views");
			}
			assertTrue(aAdmin.list().contains("viewsCopy"));
			// The backup goes to the default location. Only the start of the returned message is
			// compared.
			assertTrue(aAdmin.backup("views").startsWith("Backup of views saved"));
		}
	}

	/**
	 * The verify report, several lines long, comes back over HTTP as a JSON message that a strict parser reads.
	 */
	@Test
	public void verifyReportIsJSON() throws Exception {
		// The request is built by hand: the basic auth header is the base64 of USER:PASSWORD in
		// UTF-8, and the POST has an empty body.
		final HttpResponse<String> aResponse = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(serverURL() + "/admin/databases/views/verify"))
				           .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
				           .POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString());
		// readTree throws on malformed JSON, so this fails if the multi-line report is not escaped
		// properly. asText then restores the real newlines.
		final String aMessage = new ObjectMapper().readTree(aResponse.body()).get("message").asText();
		// Only the first two lines of the report are compared.
		assertTrue(aMessage, aMessage.startsWith("Database views is valid\nIndex: Valid"));
	}

	@Test
	public void graphQLSchemaUpdate() {
		try (Connection aConn = connect("views")) {
			final GraphQLSchemaManager aSchemas = aConn.as(GraphQLConnection.class).schemas();
			// The first schema gives Person only a name field. The update replaces it with a
			// schema whose Person has only age.
			aSchemas.addSchema("people", GraphQLSchemas.read("type Query { Person: Person } type Person { name: String }"));
			aSchemas.updateSchema("people", GraphQLSchemas.read("type Query { Person: Person } type Person { age: Int }"));
			// Finding the age field shows that the stored schema was replaced by the update.
			assertTrue(aSchemas.getSchema("people").getObjectType("Person").getFieldDefinition("age") != null);
			// The schema is removed so the shared database keeps no schema after the test.
			aSchemas.removeSchema("people");
		}
	}

	@Test
	public void docsReindexWithNoExtractors() {
		try (Connection aConn = connect("views")) {
			final StardocsConnection aDocs = aConn.as(StardocsConnection.class);
			// Stores one five-byte text document under the name note.txt.
			aDocs.putDocument("note.txt", new ByteArrayInputStream("Alice".getBytes(StandardCharsets.UTF_8)));
			// Reindexing with two empty lists must still leave the stored document counted.
			aDocs.reindex(Collections.emptyList(), Collections.emptyList());
			assertEquals(1, aDocs.documentCount());
			// The document is deleted so the views test still sees a document count of 0.
			aDocs.deleteDocument("note.txt");
		}
	}
}
