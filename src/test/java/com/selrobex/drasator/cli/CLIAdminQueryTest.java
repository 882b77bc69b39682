package com.selrobex.drasator.cli;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.tx.api.logging.PrintLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The {@code stored}, {@code function}, {@code query}, {@code ps} and {@code tx} groups of {@code drasator-admin},
 * run as a user types them against the running server, with the {@code drasator} queries that use what they store.
 */
public class CLIAdminQueryTest extends CLIServerTestBase {

	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice :knows :bob ; :age 30 .\n" +
	                                   ":bob :knows :carol ; :age 40 .\n" +
	                                   ":carol :age 50 .\n";

	/**
	 * Every triple with every other, five times over, streamed to the caller: it runs until it is killed.
	 */
	private static final String ENDLESS = "select * { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l . ?m ?n ?o }";

	@BeforeClass
	public static void createDatabases() throws Exception {
		final StringBuilder aMany = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			aMany.append("<urn:test:s").append(i).append("> <urn:test:p> ").append(i).append(" .\n");
		}
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("query").create(turtle(DATA));
			aAdmin.newDatabase("slow").create(turtle(aMany.toString()));
			aAdmin.newDatabase("logged").set(DatabaseOptions.TRANSACTION_LOGGING, true).create();
			aAdmin.newDatabase("replayed").set(DatabaseOptions.TRANSACTION_LOGGING, true).create();
			aAdmin.newDatabase("printed").set(DatabaseOptions.TRANSACTION_LOGGING, true).create();
		}
	}

	private static String csv(final String theDb, final String theQuery) {
		return drasator("query", "execute", "-f", "CSV", db(theDb), theQuery).replace("\r\n", "\n");
	}

	@Test
	public void storedQueries() throws Exception {
		assertEquals("Stored query added.", drasatorAdmin("stored", "add", "-n", "byAge", "-d", "query", "--description", "people by age",
		                                                 "select ?who { ?who <urn:test:age> ?age } order by ?age").trim());

		String aList = drasatorAdmin("stored", "list");
		assertTrue(aList, aList.matches("(?s).*\\|\\s*byAge\\s*\\|\\s*query\\s*\\|.*"));
		assertTrue(aList, aList.contains("1 queries"));

		// a stored query runs by its name, and as a service
		assertEquals("who\nurn:test:alice\nurn:test:bob\nurn:test:carol\n", csv("query", "byAge"));
		assertEquals("who\nurn:test:carol\n", csv("query", "select ?who { service <query://byAge> { [] <tag:drasator:api:sqs:vars> ?who } filter(?who = <urn:test:carol>) }"));

		String aGet = drasatorAdmin("stored", "get", "byAge");
		assertTrue(aGet, aGet.contains("people by age"));
		assertTrue(aGet, aGet.contains("order by ?age"));

		assertEquals("Stored query byAge updated.", drasatorAdmin("stored", "set", "--description", "oldest first",
		                                                         "-q", "select ?who { ?who <urn:test:age> ?age } order by desc(?age)", "byAge").trim());
		assertTrue(drasatorAdmin("stored", "get", "byAge").contains("oldest first"));
		// --reasoning off keeps a query without reasoning so
		drasatorAdmin("stored", "set", "--reasoning", "off", "byAge");
		assertTrue(drasatorAdmin("stored", "get", "byAge").matches("(?s).*Reasoning\\s*\\|\\s*false.*"));
		assertEquals("who\nurn:test:carol\nurn:test:bob\nurn:test:alice\n", csv("query", "byAge"));

		assertEquals("Stored query renamed.", drasatorAdmin("stored", "rename", "byAge", "oldest").trim());
		aList = drasatorAdmin("stored", "list");
		assertTrue(aList, aList.contains("oldest"));
		assertFalse(aList, aList.contains("byAge"));

		assertEquals("Stored query moved.", drasatorAdmin("stored", "move", "oldest", "people").trim());
		assertTrue(drasatorAdmin("stored", "list", "-v").contains("people/oldest"));
		// a query in a folder is named by its path
		assertTrue(drasatorAdmin("stored", "get", "people/oldest").contains("oldest first"));
		assertEquals("who\nurn:test:carol\nurn:test:bob\nurn:test:alice\n", csv("query", "people/oldest"));
		// a stored query runs only over its database
		assertTrue(drasatorFails("query", "execute", db("slow"), "people/oldest").contains("can only be executed over the database: query"));

		// export, remove all, import again
		final Path aExport = Files.createTempDirectory(home.toPath(), "stored").resolve("stored.ttl");
		drasatorAdmin("stored", "export", aExport.toString());
		assertTrue(new String(Files.readAllBytes(aExport), StandardCharsets.UTF_8).contains("oldest first"));
		assertEquals("All stored queries removed.", drasatorAdmin("stored", "remove", "--all").trim());
		assertTrue(drasatorAdmin("stored", "list").contains("0 queries"));
		assertEquals("Imported 1 stored queries successfully", drasatorAdmin("stored", "import", aExport.toString()).trim());
		assertTrue(drasatorAdmin("stored", "list", "-v").contains("people/oldest"));

		// a query of the top level removed by its name
		// --overwrite adds a query of a name not stored yet
		assertEquals("Stored query updated.", drasatorAdmin("stored", "add", "--overwrite", "-n", "other", "ask { ?s ?p ?o }").trim());
		// a rename onto a taken name fails and keeps the query
		drasatorAdminFails("stored", "rename", "other", "oldest");
		assertTrue(drasatorAdmin("stored", "get", "other").contains("ask { ?s ?p ?o }"));
		// --db keeps the queries of that database
		aList = drasatorAdmin("stored", "list", "--db", "query");
		assertTrue(aList, aList.contains("oldest") && aList.contains("1 queries"));
		assertEquals("Stored query removed.", drasatorAdmin("stored", "remove", "other").trim());
		aList = drasatorAdmin("stored", "list");
		assertFalse(aList, aList.contains("other"));
		assertTrue(aList, aList.contains("1 queries"));
		// a query in a folder removed by its path
		assertEquals("Stored query removed.", drasatorAdmin("stored", "remove", "people/oldest").trim());
	}

	@Test
	public void storedFunctions() {
		assertEquals("Stored 1 function added.", drasatorAdmin("function", "add", "function nextAge(?a) { ?a + 1 }").trim());
		assertTrue(drasatorAdmin("function", "list").contains("nextAge"));

		assertEquals("n\n41\n", csv("query", "select (nextAge(?age) as ?n) { <urn:test:bob> <urn:test:age> ?age }"));
		// a call as the argument of a stored function
		assertEquals("n\n42\n", csv("query", "select (nextAge(nextAge(?age)) as ?n) { <urn:test:bob> <urn:test:age> ?age }"));
		// an unprefixed name stands in the default namespace, as :nextAge
		assertEquals("n\n41\n", csv("query", "select (<http://api.drasator.com/nextAge>(?age) as ?n) { <urn:test:bob> <urn:test:age> ?age }"));

		assertEquals("Stored function removed.", drasatorAdmin("function", "remove", "nextAge").trim());
		assertEquals("No stored functions", drasatorAdmin("function", "list").trim());
	}

	/**
	 * Starts the endless query on the slow database through the HTTP client, as another user would, and waits until
	 * {@code query list} shows it; returns its id.
	 */
	private static String startEndlessQuery(final CompletableFuture<Object> theResult) throws InterruptedException {
		new Thread(() -> {
			try (Connection aConn = connect("slow")) {
				theResult.complete(aConn.select(ENDLESS).execute().stream().count());
			}
			catch (Throwable e) {
				theResult.complete(e);
			}
		}).start();

		final Pattern aRow = Pattern.compile("\\|\\s*(\\S+)\\s*\\|\\s*slow\\s*\\|\\s*admin\\s*\\|");
		for (int i = 0; i < 100; i++) {
			final Matcher aMatcher = aRow.matcher(drasatorAdmin("query", "list"));
			if (aMatcher.find()) {
				return aMatcher.group(1);
			}
			assertFalse("the query ended: " + theResult.getNow(null), theResult.isDone());
			Thread.sleep(100);
		}
		fail("the query is not listed");
		return null;
	}

	private static void assertKilled(final CompletableFuture<Object> theResult) throws InterruptedException, ExecutionException {
		try {
			final Object aResult = theResult.get(30, TimeUnit.SECONDS);
			assertTrue(String.valueOf(aResult), aResult instanceof Throwable);
		}
		catch (java.util.concurrent.TimeoutException e) {
			fail("the query still runs");
		}
	}

	@Test
	public void runningQueryListStatusKill() throws Exception {
		final CompletableFuture<Object> aResult = new CompletableFuture<>();
		final String aId = startEndlessQuery(aResult);

		assertTrue(drasatorAdmin("query", "list").contains("1 queries running") || drasatorAdmin("query", "list").contains(aId));
		final String aStatus = drasatorAdmin("query", "status", aId);
		assertTrue(aStatus, aStatus.contains("Database : slow"));
		assertTrue(aStatus, aStatus.contains("?a ?b ?c"));

		final String aKill = drasatorAdmin("query", "kill", aId);
		assertTrue(aKill, aKill.contains(aId));
		assertKilled(aResult);
		assertFalse(drasatorAdmin("query", "list").contains(aId));
	}

	@Test
	public void runningProcessListStatusKill() throws Exception {
		final CompletableFuture<Object> aResult = new CompletableFuture<>();
		startEndlessQuery(aResult);

		final String aList = drasatorAdmin("ps", "list");
		final Matcher aMatcher = Pattern.compile("\\|\\s*(\\S+)\\s*\\|\\s*slow\\s*\\|\\s*admin\\s*\\|").matcher(aList);
		assertTrue(aList, aMatcher.find());
		final String aId = aMatcher.group(1);

		final String aStatus = drasatorAdmin("ps", "status", aId);
		assertTrue(aStatus, aStatus.matches("(?s).*Database:\\s+slow.*"));
		// an ordinary user may not kill another user's process
		drasatorAdmin("user", "add", "-N", "pw_ps", "ps_user");
		drasatorAdminFails("ps", "kill", "-u", "ps_user", "-p", "pw_ps", aId);

		final String aKill = drasatorAdmin("ps", "kill", aId);
		assertTrue(aKill, aKill.contains(aId));
		assertKilled(aResult);
		assertFalse(drasatorAdmin("ps", "list").contains(aId));
	}

	/**
	 * The log export (text and raw) of a database's writes (an add, then a removal), the reading of an exported file,
	 * the replay (a dry run checking the log against the database's last transaction, and a real one onto another
	 * database, which then holds the same data).
	 */
	@Test
	public void transactionLogExportReplayAndPrint() throws Exception {
		drasator("data", "add", db("logged"), file("a.ttl", DATA).toString());
		drasator("data", "remove", db("logged"), file("r.ttl", "<urn:test:carol> <urn:test:age> 50 .").toString());

		final String aText = drasatorAdmin("tx", "log", "logged");
		assertTrue(aText, aText.contains("Source: " + serverURL() + "/logged"));
		assertTrue(aText, aText.contains("Range: Full"));
		// each write: Started, its update records (counted on the Commit line), Commit and Done
		assertTrue(aText, aText.matches("(?s).*Type: Started .*Type: Commit .* Added: 5 Removed: 0\\s+Type: Done .*"
		                                + "Type: Started .*Type: Commit .* Added: 0 Removed: 1\\s+Type: Done .*Total: 2 transaction\\(s\\).*"));

		final Path aRaw = Files.createTempDirectory(home.toPath(), "txlog").resolve("logged.log");
		assertEquals("Transaction log written to " + aRaw + ".", drasatorAdmin("tx", "log", "logged", "--format", "raw", "-o", aRaw.toString()).trim());

		// the exported file read back as text
		final String aFromFile = drasatorAdmin("tx", "log", aRaw.toString());
		assertTrue(aFromFile, aFromFile.contains("Source: " + aRaw));
		assertEquals(aText.substring(aText.indexOf("Type: ")), aFromFile.substring(aFromFile.indexOf("Type: ")));

		// the log ends with the database's last committed transaction
		final String aDryRun = drasatorAdmin("tx", "replay", "--dry-run", "logged", aRaw.toString());
		assertTrue(aDryRun, aDryRun.contains("Transactions to replay: 2"));
		assertTrue(aDryRun, aDryRun.contains("The log is complete up to transaction"));

		assertTrue(drasatorAdmin("tx", "replay", "--dry-run", "--skip-validate", "replayed", aRaw.toString()).contains("Transactions to replay: 2"));
		final String aReplay = drasatorAdmin("tx", "replay", "--skip-validate", "replayed", aRaw.toString());
		assertTrue(aReplay, aReplay.contains("2 transaction(s) of the log were replayed into replayed"));
		final String aAll = "select ?s ?p ?o { ?s ?p ?o } order by ?s ?p ?o";
		assertEquals("s,p,o\nurn:test:alice,urn:test:age,30\nurn:test:alice,urn:test:knows,urn:test:bob\n"
		             + "urn:test:bob,urn:test:age,40\nurn:test:bob,urn:test:knows,urn:test:carol\n", csv("replayed", aAll));
		assertEquals(csv("logged", aAll), csv("replayed", aAll));
	}

	/**
	 * The log of a database read from the server over a range of transaction ids: the transactions from the first to
	 * the last, no others.
	 */
	@Test
	public void transactionLogRange() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("ranged").set(DatabaseOptions.TRANSACTION_LOGGING, true).create();
		}
		for (int i = 0; i < 3; i++) {
			drasator("data", "add", db("ranged"), file("d.ttl", "<urn:test:s> <urn:test:p> " + i + " .").toString());
		}
		final Matcher aStarted = Pattern.compile("Type: Started .* UUID: (\\S+)").matcher(drasatorAdmin("tx", "log", "ranged"));
		final java.util.List<String> aIds = new java.util.ArrayList<>();
		while (aStarted.find()) {
			aIds.add(aStarted.group(1));
		}
		assertEquals(3, aIds.size());

		final String aRange = drasatorAdmin("tx", "log", "ranged", "--from-uuid", aIds.get(1), "--to-uuid", aIds.get(2));
		assertTrue(aRange, aRange.contains("Total: 2 transaction(s)"));
		assertFalse(aRange, aRange.contains(aIds.get(0)));

		// the raw export of the range holds the same transactions
		final Path aRaw = Files.createTempDirectory(home.toPath(), "txlog").resolve("ranged.log");
		drasatorAdmin("tx", "log", "ranged", "--from-uuid", aIds.get(1), "--to-uuid", aIds.get(2), "--format", "raw", "-o", aRaw.toString());
		final String aFromFile = drasatorAdmin("tx", "log", aRaw.toString());
		assertEquals(aRange.substring(aRange.indexOf("Type: ")), aFromFile.substring(aFromFile.indexOf("Type: ")));

		// a replay of a time range replays the transactions from the second on, not the first
		final Matcher aTime = Pattern.compile("Type: Started .* Timestamp: (\\S+) UUID: " + aIds.get(1)).matcher(drasatorAdmin("tx", "log", "ranged"));
		assertTrue(aTime.find());
		drasatorAdmin("tx", "log", "ranged", "--format", "raw", "-o", aRaw.resolveSibling("all.log").toString());
		drasatorAdmin("db", "create", "-n", "ranged_copy");
		final String aReplay = drasatorAdmin("tx", "replay", "--skip-validate", "--from-time", aTime.group(1), "--to-time", "2999-01-01T00:00:00Z",
		                                     "ranged_copy", aRaw.resolveSibling("all.log").toString());
		assertTrue(aReplay, aReplay.contains("2 transaction(s) of the log were replayed"));
		assertEquals("o\n1\n2\n", csv("ranged_copy", "select ?o { ?s ?p ?o } order by ?o"));
		// and the log file read over that time range
		final String aTimed = drasatorAdmin("tx", "log", "--file", aRaw.resolveSibling("all.log").toString(), "--from-time", aTime.group(1),
		                                    "--to-time", "2999-01-01T00:00:00Z");
		assertTrue(aTimed, aTimed.contains("Total: 2 transaction(s)") && !aTimed.contains(aIds.get(0)));
	}

	/**
	 * The log of a database that keeps none (transaction.logging off) is refused with the server's message.
	 */
	@Test
	public void transactionLogOfADatabaseWithoutOne() {
		final String aLog = drasatorAdminFails("tx", "log", "query");
		assertTrue(aLog, aLog.contains("The database 'query' keeps no transaction log"));
	}

	/**
	 * The replay as it runs by default checks the log against the database, as the dry run does: onto a fresh
	 * database it fails, onto a copy made before the log's last write it replays the log, and the copy catches up.
	 */
	@Test
	public void validatedReplay() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("source").set(DatabaseOptions.TRANSACTION_LOGGING, true).create();
			aAdmin.newDatabase("fresh").create();
		}
		drasator("data", "add", db("source"), file("a.ttl", DATA).toString());
		drasatorAdmin("db", "copy", "-c", "behind", "source");
		drasator("data", "remove", db("source"), file("r.ttl", "<urn:test:carol> <urn:test:age> 50 .").toString());
		final Path aRaw = Files.createTempDirectory(home.toPath(), "txlog").resolve("source.log");
		drasatorAdmin("tx", "log", "source", "--format", "raw", "-o", aRaw.toString());

		final String aFresh = drasatorAdminFails("tx", "replay", "fresh", aRaw.toString());
		assertTrue(aFresh, aFresh.contains("has no start record"));

		final String aReplay = drasatorAdmin("tx", "replay", "behind", aRaw.toString());
		assertTrue(aReplay, aReplay.contains("2 transaction(s) of the log were replayed into behind"));
		final String aAll = "select ?s ?p ?o { ?s ?p ?o } order by ?s ?p ?o";
		assertEquals(csv("source", aAll), csv("behind", aAll));
	}

	/**
	 * PrintLog over an exported log file of a database's write, in its own JVM as a user runs it (it ends the process on
	 * failure).
	 */
	@Test
	public void printLog() throws Exception {
		drasator("data", "add", db("printed"), file("p.ttl", DATA).toString());
		final Path aRaw = Files.createTempDirectory(home.toPath(), "txlog").resolve("printed.log");
		drasatorAdmin("tx", "log", "printed", "--format", "raw", "-o", aRaw.toString());

		final Process aProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
		                                            PrintLog.class.getName(), aRaw.toString())
			                         .redirectErrorStream(true)
			                         .start();
		final String aPrinted = new String(com.google.common.io.ByteStreams.toByteArray(aProcess.getInputStream()), StandardCharsets.UTF_8);
		assertEquals(aPrinted, 0, aProcess.waitFor());
		assertTrue(aPrinted, aPrinted.contains("File:                     " + aRaw));
		// the add, committed
		assertTrue(aPrinted, aPrinted.contains("Total Transactions:       1"));
		assertTrue(aPrinted, aPrinted.contains("Commit Initiated:   true"));
		// its time, committed and complete, not rolled back, its changes in its branch
		assertFalse(aPrinted, aPrinted.contains("Time:               1970-"));
		assertTrue(aPrinted, aPrinted.contains("Complete:           true") && aPrinted.contains("Committed:          true"));
		assertTrue(aPrinted, aPrinted.contains("Rolled back:        false") && aPrinted.contains("Data Id:"));
	}
}
