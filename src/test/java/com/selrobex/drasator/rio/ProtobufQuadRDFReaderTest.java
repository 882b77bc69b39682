/*
 * Writes two statements with ProtobufQuadRDFWriter into memory, a named-graph one followed by a
 * default-graph one, then parses the bytes back with ProtobufQuadRDFReader into a list. The order
 * matters: the test checks that the reader does not carry the first statement's graph over to the
 * next.
 */
package com.selrobex.drasator.rio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.rio.helpers.StatementCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProtobufQuadRDFReaderTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	@Test
	public void defaultGraphStatementAfterNamedGraphStatementStaysInDefaultGraph() throws Exception {
		final IRI aGraph = VF.createIRI("urn:g");
		final IRI aSubj = VF.createIRI("urn:s");
		final IRI aPred = VF.createIRI("urn:p");

		// In-memory buffer so the written bytes can be read straight back.
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		final ProtobufQuadRDFWriter aWriter = new ProtobufQuadRDFWriter(aOut);
		aWriter.startRDF();
		aWriter.handleStatement(VF.createStatement(aSubj, aPred, VF.createLiteral("in a graph"), aGraph));
		aWriter.handleStatement(VF.createStatement(aSubj, aPred, VF.createLiteral("in the default graph")));
		// The bytes are taken from aOut only after endRDF has run.
		aWriter.endRDF();

		final List<Statement> aRead = new ArrayList<>();
		final ProtobufQuadRDFReader aReader = new ProtobufQuadRDFReader();
		aReader.setRDFHandler(new StatementCollector(aRead));
		// StatementCollector appends in parse order, so indexes 0 and 1 match the write order.
		aReader.parse(new ByteArrayInputStream(aOut.toByteArray()), "");

		assertEquals(2, aRead.size());
		assertEquals(aGraph, aRead.get(0).getContext());
		assertEquals("in the default graph", aRead.get(1).getObject().stringValue());
		// A null context is the openrdf model's default graph; a graph carried over from the first
		// statement would show as urn:g here.
		assertNull(aRead.get(1).getContext());
	}
}
