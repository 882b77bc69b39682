/*
 * Writes the same four events through the text and the binary protobuf log writers into temporary
 * files, then runs the admin CLI's log print on each file with standard output captured, and
 * expects the same output from both. The events differ in database, flags and time, and the last
 * one is two days later, so the filters, the field selection, the JSON output and the last-N
 * option each pick out a different event.
 */
package com.selrobex.drasator.logging.cli;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.cli.admin.CLI;
import com.selrobex.drasator.logging.LogWriter;
import com.selrobex.drasator.logging.protobuf.ProtobufLogWriter;
import com.selrobex.drasator.logging.protobuf.ProtobufTextLogWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;

/**
 * {@code drasator-admin log print} reading back audit logs that the server's own log writers wrote in text and binary
 * form, with its field selection, filters and output formats.
 */
public class LogPrintTest {

	/**
	 * Milliseconds in a day; the last event is placed 2 * DAY after T so that it falls outside the
	 * time filter.
	 */
	private static final long DAY = 86400000L;

	private static final long T = 1418601600000L; // 2014-12-15T00:00:00Z

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	/**
	 * The try-with-resources closes the writer after the four writes, before any print reads the
	 * file.
	 */
	private static void write(final LogWriter theWriter) throws Exception {
		try (LogWriter aWriter = theWriter) {
			aWriter.write(KernelEvent.builder(KernelEventType.CreateDatabase, "customerA").db("customerA").user("admin").ip("127.0.0.1").timestamp(T).create());
			aWriter.write(KernelEvent.builder(KernelEventType.Query, "select * {?s ?p ?o}").db("customerA").user("alice").ip("10.0.0.7").timestamp(T + 1000).create());
			aWriter.write(KernelEvent.builder(KernelEventType.DataAdd, 12L).db("other").user("bob").ip("10.0.0.8").timestamp(T + 2000)
			                         .flags(EnumSet.of(KernelEvent.Flags.Failure)).create());
			aWriter.write(KernelEvent.builder(KernelEventType.Query, "ask {}").db("customerB").user("alice").ip("10.0.0.7").timestamp(T + 2 * DAY).create());
		}
	}

	/**
	 * Replaces System.out with a buffer while the CLI runs and restores it in finally, even when
	 * the exit-code assertion fails; the captured output is the assertion message, so a non-zero
	 * exit shows what the command printed.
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
		// the CSV output ends its lines with CR LF
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	@Test
	public void printsTheWrittenEventsWithFiltersAndFields() throws Exception {
		final File aText = new File(mDir.getRoot(), "audit.log");
		final File aBinary = new File(mDir.getRoot(), "audit.bin");
		write(new ProtobufTextLogWriter(aText));
		write(new ProtobufLogWriter(aBinary));

		// Each pass pairs the format flag with the file that was written in that format.
		for (String[] aFormat : new String[][] { { "--text", aText.getPath() }, { "--binary", aBinary.getPath() } }) {
			// Of the four events, only the Query on customerA at T + 1000 passes all three
			// filters: CreateDatabase fails event=query, the DataAdd is on "other", and the later
			// Query is two days past the time bound.
			assertEquals("Time,Event,Database,User\n"
			             + "2014-12-15T00:00:01.000Z,Query,customerA,alice\n",
			             print("log", "print", aFormat[0], "-d", ",", "--field", "time", "event", "database", "user",
			                   "--filter", "event=query", "database~customer.*", "time<=2014-12-16", "--", aFormat[1]));

			// Only the DataAdd has the Failure flag; its value 12 is printed as a JSON string.
			assertEquals("{\"USER\":\"bob\",\"VALUE\":\"12\",\"FLAGS\":\"Failure\"}\n",
			             print("log", "print", aFormat[0], "--json", "--filter", "flags=failure", "--field", "user", "value", "flags", "--", aFormat[1]));
			// -n: the last events only
			assertEquals("Event,User\nQuery,alice\n", print("log", "print", aFormat[0], "-d", ",", "--field", "event", "user", "-n", "1", "--", aFormat[1]));
		}
	}
}
