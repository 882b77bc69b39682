/*
 * Checks that the text extractor turns a plain-text file into RDF statements, with no database
 * connection given. Each test writes a file into a per-test temporary folder and runs the
 * extractor on it with a document IRI. It then drains the returned statement source into a list
 * through the statements helper, and checks the statements it holds.
 */
package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A document's text extracted to RDF: the full text as one literal of the document's IRI.
 */
public class TextRDFExtractorTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so the two tests'
	 * files never meet.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void documentTextBecomesOneTextStatement() throws Exception {
		final Path aDoc = mFolder.newFile("note.txt").toPath();
		Files.write(aDoc, "Drasator stores graphs.".getBytes(StandardCharsets.UTF_8));
		final IRI aDocIri = Values.iri("tag:drasator:api:docs:mydb:note.txt");

		// The extractor gets a null connection, so this test covers only what it does from the
		// file alone.
		final List<Statement> aStatements = statements(new TextRDFExtractor().extract((Connection) null, aDocIri, aDoc));

		assertEquals(1, aStatements.size());
		final Statement aText = aStatements.get(0);
		assertEquals(aDocIri, aText.subject());
		assertEquals(BitesVocabulary.text, aText.predicate());
		// The label is trimmed before it is compared, so whitespace that extraction adds around
		// the text, such as a trailing newline, does not fail the test.
		assertEquals("Drasator stores graphs.", ((com.drasator.stark.Literal) aText.object()).label().trim());
	}

	@Test
	public void emptyDocumentGivesNoStatements() throws Exception {
		final Path aDoc = mFolder.newFile("empty.txt").toPath();
		// newFile creates a zero-byte file, and the result must hold no statement at all, not an
		// empty text literal.
		assertTrue(statements(new TextRDFExtractor().extract((Connection) null, Values.iri("tag:drasator:api:docs:mydb:empty.txt"), aDoc)).isEmpty());
	}

	private static List<Statement> statements(final StatementSource theSource) throws Exception {
		// Try-with-resources closes the source even when iteration throws, and the copy hands back
		// an immutable list built from the drained statements.
		try (StatementSource aSource = theSource) {
			final List<Statement> aResult = Lists.newArrayList();
			final Iterator<Statement> aIter = aSource.statements();
			while (aIter.hasNext()) {
				aResult.add(aIter.next());
			}
			return ImmutableList.copyOf(aResult);
		}
	}
}
