/*
 * Checks metadata convert through a round trip. A properties file is converted to binary, the
 * captured bytes are saved as a file, and that file is converted back to JSON and to a table. run
 * returns the raw bytes of standard output rather than a string, so binary output survives
 * unchanged, and it asserts an exit code of 0. A second test writes an index metadata file with
 * the index's own writer and prints it.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.admin.CLI;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * {@code drasator-admin metadata convert}: database options read from a properties file, written in the binary form of
 * the backups (durations and IRIs too), read back from it.
 */
public class MetadataConvertTest {

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	private static byte[] run(final String... theArgs) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true));
		try {
			assertEquals(new String(aBytes.toByteArray(), StandardCharsets.UTF_8), 0, CLI.instance().execute(theArgs));
		}
		finally {
			System.setOut(aOut);
		}
		// The bytes are returned as they are. Decoding binary output as UTF-8 would replace
		// invalid byte sequences and corrupt the file written from it.
		return aBytes.toByteArray();
	}

	@Test
	public void binaryMetadataReadsBackAsWritten() throws Exception {
		final File aProperties = mDir.newFile("db.properties");
		// The options cover a string, a boolean, a duration, an IRI and a module option.
		Files.write(aProperties.toPath(), ("database.name=myDb\nsearch.enabled=true\nquery.timeout=5m\nsql.schema.graph=urn:schema\ngraphml.edge.label.attr=knows\n")
			                                  .getBytes(StandardCharsets.UTF_8));

		final File aBinary = new File(mDir.getRoot(), "options.bk");
		Files.write(aBinary.toPath(), run("metadata", "convert", "--output-format", "binary", aProperties.getPath()));

		final String aJson = new String(run("metadata", "convert", "--output-format", "json", aBinary.getPath()), StandardCharsets.UTF_8);
		assertTrue(aJson, aJson.contains("\"database.name\": \"myDb\""));
		assertTrue(aJson, aJson.contains("\"search.enabled\": true"));
		// The duration reads back in the form it was written, "5m".
		assertTrue(aJson, aJson.contains("\"query.timeout\": \"5m\""));
		assertTrue(aJson, aJson.contains("\"sql.schema.graph\": \"urn:schema\""));
		// an option of the server's modules that a backup holds (the CLI's own JVM knew it not)
		assertTrue(aJson, aJson.contains("\"graphml.edge.label.attr\": \"knows\""));

		// index.type is not set in the properties file, so it must not appear among the
		// non-default options.
		final String aTable = new String(run("metadata", "convert", "--non-default", aBinary.getPath()), StandardCharsets.UTF_8);
		assertTrue(aTable, aTable.contains("| database.name "));
		assertFalse(aTable, aTable.contains("index.type"));
	}

	@Test
	public void databaseIndexMetadataPrintsItsOptions() throws Exception {
		// the database's file, as its index writes it
		final File aFile = new File(mDir.newFolder("disk1"), "index.metadata");
		IndexMetadata.write(aFile.toPath(), new IndexMetadata(4L, Metadata.of(DatabaseOptions.NAME, "disk1")));

		// With no --output-format, the output is a table whose rows start with "| ".
		final String aTable = new String(run("metadata", "convert", aFile.getPath()), StandardCharsets.UTF_8);
		assertTrue(aTable, aTable.contains("| database.name ") && aTable.contains("disk1"));
	}
}
