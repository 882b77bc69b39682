/*
 * Restarts the server with access, audit and slow-query logging on, does some work through admin
 * and client connections, then stops the server and reads the three log files from its home. The
 * audit and access logs are read through the admin command line's log print, whose output print
 * captures from System.out; the audit log is also parsed with the text log reader, and the
 * slow-query log read as plain text. The server is started again in finally, whatever the
 * assertions do.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.admin.CLI;
import com.selrobex.drasator.logging.protobuf.ProtobufTextLogReader;
import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.Iterators;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The access, audit and slow-query logs that the running server writes when its configuration enables them, read back
 * with {@code drasator-admin log print}.
 */
public class ServerLoggingTest extends ServerTestBase {

	/**
	 * Restarts the (still empty) server with the logs enabled in its home's {@code drasator.properties}.
	 */
	@BeforeClass
	public static void enableLogs() throws Exception {
		// The properties are read at start, so the server is stopped before the file is written.
		stop();
		// Replaces the whole file; a slow-query threshold of 0s makes every query slow, so the
		// select below must be logged.
		Files.write(new File(home, "drasator.properties").toPath(),
		            // the audit log's type is unset: text, its default
		            ("logging.audit.enabled=true\n" +
		             "logging.access.enabled=true\n" +
		             "logging.access.type=binary\n" +
		             "logging.slow_query.enabled=true\n" +
		             "logging.slow_query.time=0s\n").getBytes(StandardCharsets.UTF_8));
		start();
	}

	/**
	 * Runs the CLI with System.out swapped for a buffer, asserts exit code 0 with the captured
	 * text as message, restores the stream in finally even when that fails, and turns CRLF into LF
	 * so expected strings match on any platform.
	 */
	private static String print(final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			assertEquals(new String(aBytes.toByteArray(), StandardCharsets.UTF_8), 0, CLI.instance().execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	@Test
	public void logsOfTheRunningServer() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			// Creation and backup give the audit log its CreateDatabase, grant and Backup events.
			aAdmin.newDatabase("logged").create();
			aAdmin.backup("logged");
		}
		try (Connection aConn = connect("logged")) {
			// Running and draining the select yields the query events and the slow-query entry;
			// the assertion holds for any result.
			assertTrue(aConn.select("select * { ?s ?p ?o }").execute().stream().count() >= 0);
		}
		stop();
		try {
			// Comma-delimited text output: a header row of field names, then one row per event the
			// filter keeps.
			final String aAudit = print("log", "print", "--text", "-d", ",", "--field", "event", "database", "user",
			                            "--filter", "event=createdatabase", "--", new File(home, "audit.log").getPath());
			assertEquals("Event,Database,User\nCreateDatabase,logged,admin\n", aAudit);
			// the owner's grants on the new database are audited too
			final String aGrants = print("log", "print", "--text", "-d", ",", "--field", "event", "value",
			                             "--filter", "event=userpermissiongrant", "--", new File(home, "audit.log").getPath());
			assertTrue(aGrants, aGrants.contains("UserPermissionGrant,admin all db:logged\n"));
			assertEquals("Event,Database\nBackup,logged\n", print("log", "print", "--text", "-d", ",", "--field", "event", "database",
			                                                  "--filter", "event=backup", "--", new File(home, "audit.log").getPath()));
			// the query's end event holds its run time, not the time until the log is read
			try (CloseableIterator<KernelEvent<?>> aEvents = new ProtobufTextLogReader().read(new FileInputStream(new File(home, "audit.log")))) {
				// Iterators.find throws when no admin QueryEnd event exists; the event's value is
				// cast to QueryInfo.
				final QueryInfo aEnd = (QueryInfo) Iterators.find(aEvents, e -> e.getType() == KernelEventType.QueryEnd && "admin".equals(e.getUser())).getValue();
				assertEquals(aEnd.getEndTime() - aEnd.getStartTime(), aEnd.getExecutionTime());
			}

			final String aAccess = print("log", "print", "--binary", "-d", ",", "--field", "event", "user",
			                             "--filter", "event=authentication", "--", new File(home, "access.log").getPath());
			// startsWith, since later authentication events may follow the first.
			assertTrue(aAccess, aAccess.startsWith("Event,User\nAuthentication,admin\n"));

			final String aSlow = new String(Files.readAllBytes(new File(home, "slow_query.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(aSlow, aSlow.contains("select * { ?s ?p ?o }"));
		}
		finally {
			start();
		}
	}
}
