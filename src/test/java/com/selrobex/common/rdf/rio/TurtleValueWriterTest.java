/*
 * Checks three stream and writer helpers, each on its own. The writer renders a single term. The
 * stream processor runs with an executor but no streams. An iteration over a hundred one-statement
 * streams is closed after one statement is read. The last two tests assert little; their 30-second
 * timeouts fail them if processing or closing hangs.
 */
package com.selrobex.common.rdf.rio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import org.junit.Test;

/**
 * A value is written as its Turtle term alone (as explain plans show constants), with the given
 * prefixes used but not declared.
 */
public class TurtleValueWriterTest {

	@Test
	public void valueIsWrittenWithoutPrefixDeclarations() {
		final TurtleValueWriter aWriter = new TurtleValueWriter(Namespaces.DEFAULT);

		assertEquals("<urn:a>", aWriter.write(Values.iri("urn:a")));
		// The RDF type IRI comes out as rdf:type because the default namespaces give it a prefix,
		// while urn:a matches none and stays a full IRI in angle brackets.
		assertEquals("rdf:type", aWriter.write(RDF.TYPE));
	}

	@Test(timeout = 30000)
	public void processingWithoutStreamsGivesNoErrors() {
		final ExecutorService aExecutor = Executors.newSingleThreadExecutor();
		try {
			// With no streams to process, processSilently must return an empty collection, even
			// though the handler supplier returns null.
			assertTrue(RDFStreamProcessor.create().executor(aExecutor).handler(() -> null).processSilently().isEmpty());
		}
		finally {
			// shutdownNow stops the executor's thread whether or not the processor left a task on
			// it, so the thread does not outlive the test.
			aExecutor.shutdownNow();
		}
	}

	@Test(timeout = 30000)
	public void iterationOverManyStreamsClosedEarly() {
		final List<RDFStream> aStreams = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			aStreams.add(RDFStreams.forStatements(Collections.singletonList(Values.statement(Values.iri("urn:s" + i), RDF.TYPE, Values.iri("urn:C"))), null));
		}

		final StatementIterator aIter = RDFStreamProcessor.iteration(aStreams);
		aIter.next();
		// One statement has been read and 99 streams are left unread. The test passes only if
		// close returns before the timeout.
		aIter.close();
	}
}
