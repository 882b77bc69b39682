package com.selrobex.drasator.versioning;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.cli.CLIServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code vcs} group of {@code drasator}, run in process as a user types it against the running server, on
 * databases with versioning enabled; and the versioning view of a connection ({@code as(VersioningConnection.class)}).
 */
public class CLIVersioningTest extends CLIServerTestBase {

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			for (String aDb : new String[] { "history", "commit", "revert", "explain", "unicode", "readd", "gzip" }) {
				aAdmin.newDatabase(aDb).set(VersioningOptions.ENABLED, true).create();
			}
		}
		commitTwice("history");
	}

	/**
	 * {@code vcs commit} twice: the first adds alice and bob's name, the second adds carol and removes bob's name.
	 */
	private static String commitTwice(final String theDb) throws IOException {
		return drasator("vcs", "commit", "--add", file("a.ttl", "<urn:test:alice> <urn:test:knows> <urn:test:bob> .\n" +
		                                                        "<urn:test:bob> <urn:test:name> \"Bob\" .\n").toString(),
		                "-m", "first", db(theDb))
		       + drasator("vcs", "commit", "--add", file("c.ttl", "<urn:test:carol> <urn:test:name> \"Carol\" .").toString(),
		                  "--remove", file("r.ttl", "<urn:test:bob> <urn:test:name> \"Bob\" .").toString(), "-m", "second", db(theDb));
	}

	private static boolean ask(final String theDb, final String theQuery) {
		try (Connection aConn = connect(theDb)) {
			return aConn.ask(theQuery).execute();
		}
	}

	@Test
	public void commit() throws IOException {
		final String aOut = commitTwice("commit");
		assertEquals(aOut, 2, aOut.split("Version committed: ").length - 1);
		assertTrue(aOut, aOut.contains("Removing data from file:"));
		assertTrue(ask("commit", "ask { <urn:test:alice> <urn:test:knows> <urn:test:bob> . <urn:test:carol> <urn:test:name> \"Carol\" }"));
		assertFalse(ask("commit", "ask { <urn:test:bob> <urn:test:name> ?n }"));
	}

	/**
	 * {@code vcs commit --add} of a gzipped file with {@code -f} and {@code --compression}, as {@code --remove} takes one.
	 */
	@Test
	public void commitCompressedAddition() throws IOException {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (GZIPOutputStream aZip = new GZIPOutputStream(aBytes)) {
			aZip.write("<urn:test:g> <urn:test:p> \"z\" .\n".getBytes(StandardCharsets.UTF_8));
		}
		final String aOut = drasator("vcs", "commit", "--add", file("g.bin", aBytes.toByteArray()).toString(), "-f", "NTRIPLES",
		                             "--compression", "GZIP", "-m", "gzipped", db("gzip"));
		assertTrue(aOut, aOut.contains("Version committed: "));
		assertTrue(ask("gzip", "ask { <urn:test:g> <urn:test:p> \"z\" }"));
	}

	@Test
	public void explainAndProfileCommitNoVersion() {
		drasator("query", "explain", db("explain"), "select * { ?s ?p ?o }");
		drasator("query", "explain", "--profile", db("explain"), "select * { ?s ?p ?o }");
		final String aOut = drasator("vcs", "list", db("explain"));
		assertEquals(aOut, 1, aOut.split("Version: ").length - 1);
	}

	@Test
	public void list() {
		final String aOut = drasator("vcs", "list", db("history"));
		assertTrue(aOut, aOut.matches("(?s)Version: .*Committer: admin.*second.*first.*Database creation\\s*"));
		assertEquals(aOut, 3, aOut.split("Version: ").length - 1);
		final String aLast = drasator("vcs", "list", "--limit", "1", db("history"));
		assertTrue(aLast, aLast.contains("second") && !aLast.contains("first"));
	}

	@Test
	public void diff() {
		// the changes of the last version, then of both (from the creation to the head)
		final String aLast = drasator("vcs", "diff", db("history"));
		final String[] aParts = aLast.split("DELETE DATA");
		assertTrue(aLast, aParts[0].contains("INSERT DATA") && aParts[0].contains("Carol") && !aParts[0].contains("alice"));
		assertTrue(aLast, aParts[1].contains("<urn:test:bob> <urn:test:name> \"Bob\""));

		try (Connection aConn = connect("history")) {
			final Version aCreation = aConn.as(VersioningConnection.class).versions().getHead().getPrevious().getPrevious();
			final String aBoth = drasator("vcs", "diff", "--canonical", db("history"), aCreation.getURI().localName());
			final String[] aBothParts = aBoth.split("DELETE DATA");
			assertTrue(aBoth, aBothParts[0].contains("alice") && aBothParts[0].contains("Carol") && !aBothParts[0].contains("\"Bob\""));
			assertTrue(aBoth, aBothParts[1].contains("\"Bob\""));
		}
	}

	@Test
	public void query() {
		final String aOut = drasator("vcs", "query", db("history"), "select ?msg { ?v a vcs:Version ; rdfs:comment ?msg } order by ?msg");
		assertTrue(aOut, aOut.matches("(?s).*\"Database creation\".*\"first\".*\"second\".*Query returned 3 results.*"));
	}

	@Test
	public void revert() throws IOException {
		commitTwice("revert");
		assertEquals("Successfully reverted the database.", drasator("vcs", "revert", "-m", "undo", db("revert")).trim());
		assertFalse(ask("revert", "ask { <urn:test:carol> ?p ?o }"));
		assertTrue(ask("revert", "ask { <urn:test:bob> <urn:test:name> \"Bob\" }"));
		assertTrue(drasator("vcs", "list", "--limit", "1", db("revert")).contains("undo"));
	}

	/**
	 * A commit records the actual changes: re-adding a triple the database holds, or removing one it lacks, is none, so
	 * reverting the commit keeps the former and does not add the latter.
	 */
	@Test
	public void revertKeepsWhatTheCommitDidNotChange() throws IOException {
		final String aAlice = "<urn:test:alice> <urn:test:knows> <urn:test:bob> .\n";
		drasator("vcs", "commit", "--add", file("a.ttl", aAlice).toString(), "-m", "first", db("readd"));
		drasator("vcs", "commit", "--add", file("b.ttl", aAlice + "<urn:test:carol> <urn:test:p> 1 .").toString(),
		         "--remove", file("r.ttl", "<urn:test:x> <urn:test:p> 2 .").toString(), "-m", "again", db("readd"));
		drasator("vcs", "revert", "-m", "undo", db("readd"));
		assertTrue(ask("readd", "ask { <urn:test:alice> <urn:test:knows> <urn:test:bob> }"));
		assertFalse(ask("readd", "ask { { <urn:test:carol> ?p ?o } union { <urn:test:x> ?p ?o } }"));
	}

	@Test
	public void tag() {
		assertEquals("Tag v1 created.", drasator("vcs", "tag", "--create", "v1", db("history")).trim());
		assertEquals("v1", drasator("vcs", "tag", db("history")).trim());
		assertEquals("Tag v1 dropped.", drasator("vcs", "tag", "--drop", "v1", db("history")).trim());
		assertEquals("No tags.", drasator("vcs", "tag", db("history")).trim());
	}

	/**
	 * A tag named as the committer is: dropping it drops the tag and keeps the committer, so the versions still list.
	 */
	@Test
	public void dropTagNamedAsCommitter() throws IOException {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("tagadmin").set(VersioningOptions.ENABLED, true).create();
		}
		drasator("vcs", "commit", "--add", file("t.ttl", "<urn:test:t> <urn:test:p> 1 .").toString(), "-m", "tagged", db("tagadmin"));
		drasator("vcs", "tag", "--create", "admin", db("tagadmin"));
		assertEquals("Tag admin dropped.", drasator("vcs", "tag", "--drop", "admin", db("tagadmin")).trim());
		assertEquals("No tags.", drasator("vcs", "tag", db("tagadmin")).trim());
		final String aOut = drasator("vcs", "list", db("tagadmin"));
		assertEquals(aOut, 2, aOut.split("Committer: admin").length - 1);
	}

	/**
	 * A tag whose name holds a version id names the version it tags, as {@code vcs diff} takes it.
	 */
	@Test
	public void diffByTagHoldingVersionId() throws IOException {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("uuidtag").set(VersioningOptions.ENABLED, true).create();
		}
		drasator("vcs", "commit", "--add", file("u.ttl", "<urn:test:tagged> <urn:test:p> 1 .").toString(), "-m", "tagged", db("uuidtag"));
		drasator("vcs", "tag", "--create", "release-de44369d-cc7b-4244-a3fb-3f6e271420b0", db("uuidtag"));
		final String aOut = drasator("vcs", "diff", "--single", db("uuidtag"), "release-de44369d-cc7b-4244-a3fb-3f6e271420b0");
		assertTrue(aOut, aOut.contains("INSERT DATA") && aOut.contains("urn:test:tagged"));
	}

	/**
	 * A commit message and a tag with letters outside ASCII come back as given, and the tag finds its version.
	 */
	@Test
	public void unicodeMessageAndTag() throws IOException {
		drasator("vcs", "commit", "--add", file("u.ttl", "<urn:test:u> <urn:test:p> \"\u00fc\" .").toString(), "-m", "\u00fcn\u00efcode \u2713", db("unicode"));
		drasator("vcs", "tag", "--create", "tag \u00fc", db("unicode"));
		try (Connection aConn = connect("unicode")) {
			final VersioningConnection aVcs = aConn.as(VersioningConnection.class);
			assertEquals("\u00fcn\u00efcode \u2713", aVcs.versions().getHead().getMessage());
			assertEquals(aVcs.versions().getHead(), aVcs.versions().getByTag("tag \u00fc"));
		}
	}

	/**
	 * A construct query over the version history of the embedded driver explains as the graph query it is.
	 */
	@Test
	public void explainGraphQuery() {
		try (Connection aEmbedded = ConnectionConfiguration.from("embed://local/history;username=admin;password=admin").connect()) {
			final String aPlan = aEmbedded.as(VersioningConnection.class).getVersioningMetadata()
			                              .graph("construct { ?v rdfs:comment ?m } where { ?v rdfs:comment ?m }").explain();
			assertTrue(aPlan, aPlan.contains("comment"));
		}
	}

	/**
	 * The versioning view of a connection of the HTTP driver and of the embedded driver, as a caller's code takes it.
	 */
	@Test
	public void view() {
		try (Connection aConn = connect("history");
		     Connection aEmbedded = ConnectionConfiguration.from("embed://local/history;username=admin;password=admin").connect()) {
			for (Connection aEach : new Connection[] { aConn, aEmbedded }) {
				final VersioningConnection aVcs = aEach.as(VersioningConnection.class);
				final Version aHead = aVcs.versions().getHead();
				assertEquals("second", aHead.getMessage());
				assertEquals("admin", aHead.getCommitter());
				assertEquals("first", aHead.getPrevious().getMessage());
				assertTrue(aVcs.getVersioningMetadata().ask("ask { ?v rdfs:comment \"Database creation\" }").execute());
			}
		}
	}

	/**
	 * Several users reading the version history of one database at the same time each get the head, as one user does.
	 */
	@Test
	public void concurrentReads() throws Exception {
		final ExecutorService aThreads = Executors.newFixedThreadPool(4);
		try {
			final List<Future<String>> aHeads = new ArrayList<>();
			for (int i = 0; i < 40; i++) {
				aHeads.add(aThreads.submit(() -> {
					try (Connection aConn = connect("history")) {
						return aConn.as(VersioningConnection.class).versions().getHead().getMessage();
					}
				}));
			}
			for (Future<String> aHead : aHeads) {
				assertEquals("second", aHead.get());
			}
		}
		finally {
			aThreads.shutdown();
		}
	}
}
