/*
 * Runs the file commands of the drasator CLI in-process on small RDF files written to a temporary
 * folder, and checks the printed statements or the files they produce. run asserts an exit code of
 * 0 and returns the captured standard output. file writes a test input and gzip-compresses it when
 * its name ends in .gz, and gunzip reads a compressed output back as text.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CLI;
import com.google.common.io.ByteStreams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator file cat}, {@code file split} and {@code file obfuscate} as a user runs them, on RDF files of several
 * formats, gzip-compressed too.
 */
public class FileCommandsTest {

	/**
	 * Two statements about alice. Together with TRIG's one statement, they give the three lines
	 * the cat test expects.
	 */
	private static final String TURTLE = "@prefix ex: <http://example.org/> .\nex:alice ex:name \"Alice\" ; ex:knows ex:bob .\n";

	/**
	 * A single statement in the named graph ex:g1.
	 */
	private static final String TRIG = "@prefix ex: <http://example.org/> .\nex:g1 { ex:dave ex:knows ex:carol . }\n";

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	private static String run(final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			// The assertion message is the output captured so far, so a failing command shows what
			// it printed.
			assertEquals(new String(aBytes.toByteArray(), StandardCharsets.UTF_8), 0, CLI.instance().execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private File file(final String theName, final String theContent) throws IOException {
		final File aFile = mDir.newFile(theName);
		// Compression is chosen only by the .gz suffix of the name.
		try (OutputStream aOut = theName.endsWith(".gz") ? new GZIPOutputStream(new java.io.FileOutputStream(aFile)) : new java.io.FileOutputStream(aFile)) {
			aOut.write(theContent.getBytes(StandardCharsets.UTF_8));
		}
		return aFile;
	}

	private static String gunzip(final File theFile) throws IOException {
		try (GZIPInputStream aIn = new GZIPInputStream(new FileInputStream(theFile))) {
			return new String(ByteStreams.toByteArray(aIn), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void catJoinsFilesOfSeveralFormatsInTheAskedFormat() throws Exception {
		final String aOut = run("file", "cat", "-f", "nquads", file("a.ttl.gz", TURTLE).getPath(), file("c.trig", TRIG).getPath());

		assertTrue(aOut, aOut.contains("<http://example.org/alice> <http://example.org/name> \"Alice\" .\n"));
		assertTrue(aOut, aOut.contains("<http://example.org/dave> <http://example.org/knows> <http://example.org/carol> <http://example.org/g1> .\n"));
		// Two statements from the Turtle file plus one from the TriG file give 3. trim drops the
		// final newline, so split leaves no empty last element.
		assertEquals(aOut, 3, aOut.trim().split("\n").length);
	}

	@Test
	public void splitKeepsTheInputCompressionInTheFileNames() throws Exception {
		final File aInput = file("in.nt.gz", "<urn:s1> <urn:p> \"1\" .\n<urn:s2> <urn:p> \"2\" .\n<urn:s3> <urn:p> \"3\" .\n");
		final String aPrefix = new File(mDir.getRoot(), "part").getPath();

		// With -t 2, the three input statements give 01 with two statements and 02 with one, and
		// no 03 is created.
		run("file", "split", "-t", "2", "--prefix", aPrefix, aInput.getPath());

		assertEquals(2, gunzip(new File(aPrefix + "01.nt.gz")).split("\n").length);
		assertEquals("<urn:s3> <urn:p> \"3\" .\n", gunzip(new File(aPrefix + "02.nt.gz")));
		assertFalse(new File(aPrefix + "03.nt.gz").exists());
	}

	/**
	 * The help's last example as it shows it (prefix and input in the test's folder): bzip2-compressed N-Triples files.
	 */
	@Test
	public void splitAsTheHelpShowsIt() throws Exception {
		final String aHelp = run("help", "file", "split");
		// Keeps the text after "$ drasator " up to the end of that line, so the example becomes a
		// command line that starts with "file split -t 1M".
		final String aExample = aHelp.substring(aHelp.indexOf("$ drasator file split -t 1M") + "$ drasator ".length()).split("\n")[0].trim();
		final String aPrefix = new File(mDir.getRoot(), "out").getPath();

		// The example's output prefix and input name are swapped for paths in the temporary
		// folder. split(" ") needs these paths to contain no spaces.
		run(aExample.replace(" out ", " " + aPrefix + " ").replace("input.ttl", file("input.ttl", TURTLE).getPath()).split(" "));

		// Three-digit numbering and a .nt.bz2 suffix, as the example produces them.
		assertTrue(new File(aPrefix + "001.nt.bz2").exists());
	}

	@Test
	public void splitByBytesKeepsEachFileWithinTheLimit() throws Exception {
		final StringBuilder aTriples = new StringBuilder();
		// The lines are 23 bytes for i up to 9, 25 for up to 99, 27 for up to 999 and 29 above
		// that, 55,780 bytes in all. Against a 20 KiB limit (20,480 bytes) that needs at least
		// three files.
		for (int i = 0; i < 2000; i++) {
			aTriples.append("<urn:s").append(i).append("> <urn:p> \"").append(i).append("\" .\n");
		}
		final String aPrefix = new File(mDir.getRoot(), "part").getPath();

		run("file", "split", "-b", "20k", "--prefix", aPrefix, file("in.nt", aTriples.toString()).getPath());

		// a file ends at the first statement that takes it to the limit
		assertTrue(new File(aPrefix + "03.nt").exists());
		// Output files are numbered with two digits, and the loop stops at the first number that
		// has no file.
		for (int i = 1; new File(String.format("%s%02d.nt", aPrefix, i)).exists(); i++) {
			final long aSize = new File(String.format("%s%02d.nt", aPrefix, i)).length();
			// The 40 bytes of slack allow one statement past the limit, since every input line
			// here is at most 29 bytes.
			assertTrue(i + ": " + aSize, aSize < 20 * 1024 + 40);
		}
	}

	@Test
	public void obfuscateHidesIRIsGraphNamesAndStringsAlike() throws Exception {
		// The extra statement has carol as its subject in the same graph g1, where the first
		// statement has carol as its object.
		final String aOut = run("file", "obfuscate", "-f", "nquads", file("c.trig", TRIG + "ex:g1 { ex:carol ex:name \"Carol\" . }\n").getPath());

		assertFalse(aOut, aOut.contains("example.org"));
		assertFalse(aOut, aOut.contains("Carol"));
		final String[] aLines = aOut.trim().split("\n");
		assertEquals(aOut, 2, aLines.length);
		// one graph, and carol is the same digest as object and as subject
		final String[] aFirst = aLines[0].split(" ");
		final String[] aSecond = aLines[1].split(" ");
		// Split on spaces, each N-Quads line gives the subject at 0, the object at 2 and the graph
		// at 3.
		assertEquals(aFirst[3], aSecond[3]);
		assertEquals(aFirst[2], aSecond[0]);
		assertTrue(aOut, aFirst[3].startsWith("<tag:drasator:api:obf:"));
	}
}
