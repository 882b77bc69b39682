/*
 * Tests of the database admin commands that drive the in-process command-line entry point with
 * arguments built by cli. cli puts the server address and the admin credentials before each
 * command, captures standard output, echoes it, and asserts the exit code. Most tests create a
 * database from the three-triple DATA and then check the result through the printed status or
 * metadata table, or by asking a Connection. Each test uses database names of its own, so tests do
 * not depend on one another's order.
 */
package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.reasoning.CLIReasoningTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code db} group of {@code drasator-admin}, run in process against the test server.
 */
public class AdminDatabaseCommandsTest extends ServerTestBase {

	/**
	 * Three triples, so a database loaded from it alone reports "3 triples" in its status.
	 */
	static final String DATA = "@prefix : <urn:test:> .\n:a :p :b .\n:b :p :c .\n:c :q \"text\" .\n";

	/**
	 * Runs {@code drasator-admin --server URL GROUP COMMAND -u admin -p admin ARGS}, checks the exit code, returns
	 * what it printed.
	 */
	static String cli(final int theCode, final String theGroup, final String theCommand, final String... theArgs) {
		// Fixed prefix of seven arguments. The password is added separately at index 7, and the
		// caller's arguments start at index 8; for example, {"-n", "cli1"} gives an array of 10.
		final String[] aArgs = new String[7];
		aArgs[0] = "--server";
		aArgs[1] = serverURL();
		aArgs[2] = theGroup;
		aArgs[3] = theCommand;
		aArgs[4] = "-u";
		aArgs[5] = USER;
		aArgs[6] = "-p";
		final String[] aAll = new String[theArgs.length + 8];
		System.arraycopy(aArgs, 0, aAll, 0, 7);
		aAll[7] = PASSWORD;
		System.arraycopy(theArgs, 0, aAll, 8, theArgs.length);

		final PrintStream aOut = System.out;
		final PrintStream aErr = System.err;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed reaches aBytes before it is decoded below.
		final PrintStream aPrint = new PrintStream(aBytes, true);
		// Only standard output is redirected; error output still reaches the console.
		System.setOut(aPrint);
		
		final int aCode;
		try {
			aCode = CLI.instance().execute(aAll);
		}
		finally {
			// Restored in finally, so a thrown exception does not leave later tests printing into
			// this buffer.
			System.setOut(aOut);
			
		}
		final String aText = new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
		// Echoes the full command line and its output to the real console, which helps when
		// reading a failed run.
		System.out.println("== " + String.join(" ", aAll) + "\n" + aText);
		// The captured text is the assertion message, so a wrong exit code shows what the command
		// printed.
		assertEquals(aText, theCode, aCode);
		return aText;
	}

	@Test
	public void createListStatusOfflineOnlineDrop() throws Exception {
		final Path aFile = turtle(DATA);
		cli(0, "db", "create", "-n", "cli1", aFile.toString());
		assertTrue(cli(0, "db", "list").contains("cli1"));
		final String aStatus = cli(0, "db", "status", "cli1");
		// Status labels are padded to a fixed width, so the exact spacing is part of the match.
		assertTrue(aStatus, aStatus.contains("Status               : Online"));
		assertTrue(aStatus, aStatus.contains("Approx. size         : 3 triples"));
		// the query timer in seconds
		assertTrue(aStatus, aStatus.matches("(?s).*Avg\\. query time\\s*: \\d{1,3}\\.\\d\\d s\\n.*"));
		cli(0, "db", "offline", "cli1");
		assertTrue(cli(0, "db", "status", "cli1").contains("Status               : Offline"));
		cli(0, "db", "online", "cli1");
		cli(0, "db", "drop", "cli1");
		assertFalse(cli(0, "db", "list").contains("cli1"));
	}

	@Test
	public void metadataSetThenGet() throws Exception {
		cli(0, "db", "create", "-n", "meta1");
		cli(0, "db", "offline", "meta1");
		// "--" ends the multi-valued -o list, so meta1 is read as the database and not as a third
		// option.
		cli(0, "metadata", "set", "-o", "search.enabled=true", "query.timeout=7m", "--", "meta1");
		cli(0, "db", "online", "meta1");
		final String aOut = cli(0, "metadata", "get", "-o", "search.enabled", "query.timeout", "--", "meta1");
		assertTrue(aOut, aOut.matches("(?s).*search\\.enabled\\s*\\|\\s*true.*"));
		assertTrue(aOut, aOut.matches("(?s).*query\\.timeout\\s*\\|\\s*7m.*"));
	}

	@Test
	public void backupThenRestore() throws Exception {
		// A fresh directory under the server home keeps this backup apart from any others.
		final Path aBackups = java.nio.file.Files.createTempDirectory(home.toPath(), "backups");
		cli(0, "db", "create", "-n", "saved1", turtle(DATA).toString());
		cli(0, "db", "backup", "--to", aBackups.toString(), "saved1");
		cli(0, "db", "drop", "saved1");
		final Path aBackup;
		// The backup lands in a subdirectory named after the database, and the first entry inside
		// it is the backup to restore. The stream is closed by the try block.
		try (java.util.stream.Stream<Path> aDirs = java.nio.file.Files.list(aBackups.resolve("saved1"))) {
			aBackup = aDirs.findFirst().get();
		}
		cli(0, "db", "restore", aBackup.toString());
		final String aStatus = cli(0, "db", "status", "saved1");
		assertTrue(aStatus, aStatus.contains("3 triples"));
	}

	private static Path file(final String theName, final byte[] theBytes) throws Exception {
		final Path aDir = java.nio.file.Files.createTempDirectory(home.toPath(), "files");
		return java.nio.file.Files.write(aDir.resolve(theName), theBytes);
	}

	private static byte[] gzip(final String theText) throws Exception {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream aOut = new java.util.zip.GZIPOutputStream(aBytes)) {
			aOut.write(theText.getBytes(StandardCharsets.UTF_8));
		}
		return aBytes.toByteArray();
	}

	private static byte[] zip(final String theEntry, final String theText) throws Exception {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream aOut = new java.util.zip.ZipOutputStream(aBytes)) {
			aOut.putNextEntry(new java.util.zip.ZipEntry(theEntry));
			aOut.write(theText.getBytes(StandardCharsets.UTF_8));
			aOut.closeEntry();
		}
		return aBytes.toByteArray();
	}

	@Test
	public void createWithOptionsFromSeveralFormatsCompressedIntoGraphs() throws Exception {
		final Path aTurtle = turtle(DATA);
		// The format is inferred from each file name: gzipped N-Triples here, RDF/XML inside a
		// zip, and TriG carrying its own named graph below.
		final Path aNTriples = file("d.nt.gz", gzip("<urn:test:d> <urn:test:p> <urn:test:e> .\n"));
		final Path aRdfXml = file("x.zip", zip("f.rdf", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:t=\"urn:test:\">"
		                                              + "<rdf:Description rdf:about=\"urn:test:f\"><t:p rdf:resource=\"urn:test:g\"/></rdf:Description></rdf:RDF>"));
		final Path aTrig = file("h.trig", "<urn:test:h> { <urn:test:h> <urn:test:p> <urn:test:i> . }".getBytes(StandardCharsets.UTF_8));
		final Path aGraph = file("j.nt", "<urn:test:j> <urn:test:p> <urn:test:k> .\n".getBytes(StandardCharsets.UTF_8));
		// "@urn:test:graph" directs the file that follows it into that named graph; the other
		// files go where their contents put them.
		cli(0, "db", "create", "-n", "formats1", "-o", "search.enabled=true", "query.timeout=9m", "--",
		    aTurtle.toString(), aNTriples.toString(), aRdfXml.toString(), aTrig.toString(), "@urn:test:graph", aGraph.toString());
		// Here -o is repeated once per name, while metadataSetThenGet passes several names to one
		// -o; both forms are used.
		final String aMeta = cli(0, "metadata", "get", "-o", "search.enabled", "-o", "query.timeout", "-o", "index.type", "--", "formats1");
		assertTrue(aMeta, aMeta.matches("(?s).*search\\.enabled\\s*\\|\\s*true.*"));
		assertTrue(aMeta, aMeta.matches("(?s).*query\\.timeout\\s*\\|\\s*9m.*"));
		// index.type was not given at creation, so this checks that Disk is reported for it.
		assertTrue(aMeta, aMeta.matches("(?s).*index\\.type\\s*\\|\\s*Disk.*"));
		try (com.selrobex.drasator.api.Connection aConn = connect("formats1")) {
			assertTrue(aConn.ask("ask { <urn:test:c> <urn:test:q> \"text\" . <urn:test:d> <urn:test:p> <urn:test:e> . <urn:test:f> <urn:test:p> <urn:test:g> }").execute());
			assertTrue(aConn.ask("ask { graph <urn:test:h> { <urn:test:h> <urn:test:p> <urn:test:i> } graph <urn:test:graph> { <urn:test:j> <urn:test:p> <urn:test:k> } }").execute());
		}
	}

	@Test
	public void createInMemory() throws Exception {
		cli(0, "db", "create", "-n", "mem1", "-o", "index.type=Memory", "--", turtle(DATA).toString());
		assertTrue(cli(0, "metadata", "get", "-o", "index.type", "--", "mem1").matches("(?s).*index\\.type\\s*\\|\\s*Memory.*"));
		assertTrue(cli(0, "db", "status", "mem1").contains("3 triples"));
	}

	/**
	 * With --copy-server-side the files are sent to the server, which loads them as the files they are (their names
	 * tell their formats), one after @graph into that graph.
	 */
	@Test
	public void createCopyingFilesToServer() throws Exception {
		// 4 triples from 2 files: 3 from DATA plus 1 from the gzipped N-Triples file loaded into
		// urn:test:graph.
		final String aOut = cli(0, "db", "create", "-n", "copied1", "--copy-server-side", turtle(DATA).toString(), "@urn:test:graph",
		                        file("j.nt.gz", gzip("<urn:test:j> <urn:test:p> <urn:test:k> .\n")).toString());
		assertTrue(aOut, aOut.contains("Loaded 4 triples to copied1 from 2 file(s)"));
		try (com.selrobex.drasator.api.Connection aConn = connect("copied1")) {
			assertTrue(aConn.ask("ask { <urn:test:a> <urn:test:p> <urn:test:b> graph <urn:test:graph> { <urn:test:j> <urn:test:p> <urn:test:k> } }").execute());
		}
	}

	@Test
	public void createWithSkosArchetype() throws Exception {
		// Nothing follows "--", so the database starts empty and only the archetype shapes it.
		cli(0, "db", "create", "-n", "skos1", "-o", "database.archetypes=skos", "--");
		final String aMeta = cli(0, "metadata", "get", "-o", "database.archetypes", "--", "skos1");
		assertTrue(aMeta, aMeta.matches("(?s).*database\\.archetypes\\s*\\|\\s*skos.*"));
		// the archetype's namespace is the database's
		final String aNamespaces = cli(0, "metadata", "get", "--output-format", "json", "-o", "database.namespaces", "--", "skos1");
		// JSON output is parsed because the namespaces are an array; one entry must be the skos
		// prefix mapping.
		assertTrue(aNamespaces, com.google.gson.JsonParser.parseString(aNamespaces).getAsJsonObject().getAsJsonArray("database.namespaces")
		                                                .contains(new com.google.gson.JsonPrimitive("skos=http://www.w3.org/2004/02/skos/core#")));
	}

	@Test
	public void createWithProvArchetype() throws Exception {
		// the archetype's constraints are the database's: nothing is both an entity and an activity
		cli(0, "db", "create", "-n", "prov1", "-o", "database.archetypes=prov", "--",
		    turtle("<urn:test:e> a <http://www.w3.org/ns/prov#Entity>, <http://www.w3.org/ns/prov#Activity> .\n").toString());
		// Uses the reasoning tests' command helpers; a database that breaks its constraints
		// produces output beginning with this sentence.
		final String aValid = CLIReasoningTest.drasator("icv", "validate", CLIReasoningTest.db("prov1"));
		assertTrue(aValid, aValid.startsWith("Data is NOT valid."));
	}

	@Test
	public void rename() throws Exception {
		cli(0, "db", "create", "-n", "old1", turtle(DATA).toString());
		// The database is taken offline before the rename and brought online under its new name
		// afterwards.
		cli(0, "db", "offline", "old1");
		// a new name that begins with the old one
		cli(0, "db", "rename", "--from", "old1", "--to", "old12");
		cli(0, "db", "online", "old12");
		final String aList = cli(0, "db", "list");
		assertTrue(aList, aList.contains("old12"));
		// The word-boundary match cannot be satisfied by old12, because the 2 after old1 is a word
		// character; so it fails only if a database named exactly old1 remains.
		assertFalse(aList, aList.matches("(?s).*\\bold1\\b.*"));
		final String aStatus = cli(0, "db", "status", "old12");
		assertTrue(aStatus, aStatus.contains("3 triples") && aStatus.contains("Status               : Online"));
	}

	@Test
	public void copy() throws Exception {
		cli(0, "db", "create", "-n", "orig1", turtle(DATA).toString());
		cli(0, "db", "offline", "orig1");
		// The whole printed line is compared after trimming, so any change to this message breaks
		// the test.
		assertEquals("Database orig1 copied to copy1.", cli(0, "db", "copy", "-c", "copy1", "orig1").trim());
		cli(0, "db", "online", "copy1");
		cli(0, "db", "online", "orig1");
		assertTrue(cli(0, "db", "status", "copy1").contains("3 triples"));
		assertTrue(cli(0, "db", "status", "orig1").contains("3 triples"));
	}

	@Test
	public void optimize() throws Exception {
		cli(0, "db", "create", "-n", "opt1", turtle(DATA).toString());
		cli(0, "db", "optimize", "opt1");
		assertTrue(cli(0, "db", "status", "opt1").contains("3 triples"));
	}

	@Test
	public void checkpointCreateThenList() throws Exception {
		cli(0, "db", "create", "-n", "cp1", turtle(DATA).toString());
		final String cp = cli(0, "db", "checkpoint", "create", "cp1", "before");
		final String aList = cli(0, "db", "checkpoint", "list", "cp1");
		// The checkpoint id is the text between "Checkpoint " (11 characters) and " created"; for
		// example, "Checkpoint X created" gives X.
		assertTrue(aList, aList.contains(cp.substring(cp.indexOf("Checkpoint ") + 11, cp.indexOf(" created"))));
	}

	@Test
	public void checkpointRestore() throws Exception {
		cli(0, "db", "create", "-n", "cp2", turtle(DATA).toString());
		final String aCreated = cli(0, "db", "checkpoint", "create", "cp2");
		final String aCheckpoint = aCreated.substring(aCreated.indexOf("Checkpoint ") + 11, aCreated.indexOf(" created"));
		try (com.selrobex.drasator.api.Connection aConn = connect("cp2")) {
			aConn.update("delete data { <urn:test:a> <urn:test:p> <urn:test:b> }").execute();
			aConn.update("insert data { <urn:later> <urn:later> 1, 3 }").execute();
		}
		// 3 triples, minus 1 deleted, plus 2 inserted (the objects 1 and 3 share one subject and
		// predicate), gives 4.
		assertTrue(cli(0, "db", "status", "cp2").contains("4 triples"));
		final String aRestored = cli(0, "db", "checkpoint", "restore", "cp2", aCheckpoint);
		assertTrue(aRestored, aRestored.startsWith("Checkpoint " + aCheckpoint + " restored"));
		// The restore brings the count back to DATA's 3 triples.
		assertTrue(cli(0, "db", "status", "cp2").contains("Approx. size         : 3 triples"));
		try (com.selrobex.drasator.api.Connection aConn = connect("cp2")) {
			assertTrue(aConn.ask("ask { <urn:test:a> <urn:test:p> <urn:test:b> }").execute());
			// values added after the checkpoint are gone from the dictionary, and none is cached either
			aConn.update("insert data { <urn:later2> <urn:later> 2 }").execute();
			// Only the row for urn:later2 may come back; a second row would mean the triples
			// inserted before the restore survived it.
			assertEquals(1, aConn.select("select ?s { ?s <urn:later> ?o }").execute().stream().count());
		}
	}

	@Test
	public void repairThenVerify() throws Exception {
		cli(0, "db", "create", "-n", "rep1", turtle(DATA).toString());
		// verify runs while the database is online, and repair runs below only after it has been
		// taken offline.
		cli(0, "db", "verify", "rep1");
		cli(0, "db", "offline", "rep1");
		cli(0, "db", "repair", "rep1");
		cli(0, "db", "online", "rep1");
		assertTrue(cli(0, "db", "status", "rep1").contains("3 triples"));
	}
}
