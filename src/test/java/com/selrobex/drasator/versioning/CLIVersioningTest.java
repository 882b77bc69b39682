package com.selrobex.drasator.versioning;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.cli.CLIServerTestBase;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code vcs} group of {@code drasator}, run in process as a user types it against the running server, on
 * databases with versioning enabled; and the versioning view of a connection.
 */
public class CLIVersioningTest extends CLIServerTestBase {

	private static final String DATA = "<urn:test:alice> <urn:test:knows> <urn:test:bob> .\n<urn:test:bob> <urn:test:name> \"Bob\" .\n";

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			for (String aDb : new String[] { "history", "commit", "revert" }) {
				aAdmin.newDatabase(aDb).set(VersioningOptions.ENABLED, true).create();
			}
		}
		commitTwice("history");
	}

	/**
	 * {@code vcs commit}: the first commit adds two statements, the second adds one and removes one.
	 */
	private static String commitTwice(final String theDb) throws IOException {
		return drasator("vcs", "commit", "--add", file("a.ttl", DATA).toString(), "-m", "first", db(theDb))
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
		System.err.println("COMMIT>> " + aOut);
	}

	@Test
	public void list() {
		System.err.println("LIST>> " + drasator("vcs", "list", db("history")));
	}

	@Test
	public void diff() {
		System.err.println("DIFF>> " + drasator("vcs", "diff", db("history")));
	}

	@Test
	public void query() {
		System.err.println("QUERY>> " + drasator("vcs", "query", db("history"), "select ?msg { ?v vcs:message ?msg }"));
	}

	@Test
	public void tag() {
		System.err.println("TAG>> " + drasator("vcs", "tag", "--create", "v1", db("history")));
		System.err.println("TAG>> " + drasator("vcs", "tag", db("history")));
		System.err.println("TAG>> " + drasator("vcs", "tag", "--drop", "v1", db("history")));
		System.err.println("TAG>> " + drasator("vcs", "tag", db("history")));
	}

	@Test
	public void revert() throws IOException {
		commitTwice("revert");
		System.err.println("REVERT>> " + drasator("vcs", "revert", "-m", "undo", db("revert")));
		System.err.println("REVERT>> " + ask("revert", "ask { <urn:test:carol> ?p ?o }") + ask("revert", "ask { <urn:test:bob> <urn:test:name> \"Bob\" }"));
	}

	@Test
	public void view() {
		try (Connection aConn = connect("history")) {
			final VersioningConnection aVcs = aConn.as(VersioningConnection.class);
			System.err.println("VIEW>> " + aVcs.versions().getHead().getMessage());
		}
	}
}
