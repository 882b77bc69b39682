/*
 * Parses Turtle and TriG bytes into in-memory models through one helper and checks how many
 * statements come out. It then writes the parsed model back as TriG and as Turtle through
 * RDFWriters and parses the output again. The prefixes in the inputs start with the letters of
 * "base" and "prefix", in both the @-form and the bare-keyword form of the directive. A parser
 * that took such a prefixed name for a directive would give fewer statements or fail.
 */
package com.selrobex.common.rdf.rio.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.stream.Stream;

import com.selrobex.common.rdf.rio.RDFWriters;

import org.junit.Test;
import org.openrdf.model.Model;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.helpers.StatementCollector;

import com.google.common.collect.ImmutableList;

/**
 * A prefix may begin with the letters of a directive ("based:", "prefixes:"); a statement using it
 * is a triple, not a BASE or PREFIX directive.
 */
public class TurtleParserTest {

	/**
	 * Each call sets a fresh StatementCollector over a new LinkedHashModel, so a parser object can
	 * be reused without mixing results. The base urn:base: would resolve relative IRIs, though
	 * these inputs hold only absolute or prefixed ones.
	 */
	private static Model parse(final RDFParser theParser, final byte[] theInput) throws Exception {
		final Model aModel = new LinkedHashModel();
		theParser.setRDFHandler(new StatementCollector(aModel));
		theParser.parse(new ByteArrayInputStream(theInput), "urn:base:");
		return aModel;
	}

	@Test
	public void prefixedNameStartingLikeADirectiveIsASubject() throws Exception {
		final Model aModel = parse(new TurtleParser(), ("@prefix based: <urn:b:> .\nPREFIX prefixes: <urn:p:>\n"
		                                               + "based:s based:p based:o .\nprefixes:s prefixes:p prefixes:o .\n").getBytes("UTF-8"));
		// Two triples, one per data line after the two prefix declarations.
		assertEquals(2, aModel.size());
	}

	@Test
	public void turtleAndTriGRoundTrip() throws Exception {
		final Model aModel = parse(new TriGParser(), ("@prefix based: <urn:b:> .\n"
		                                             + "based:s based:p based:o .\n<urn:g> { based:s based:p \"x\" }\n").getBytes("UTF-8"));
		// One triple is in the default graph and one is in graph urn:g.
		assertEquals(2, aModel.size());

		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		RDFWriters.write(aModel, RDFFormat.TRIG, ImmutableList.of(new SimpleNamespace("based", "urn:b:")), aOut);
		// The written TriG, using the based prefix, must parse back to a model equal to the one
		// that was written.
		assertEquals(aModel, parse(new TriGParser(), aOut.toByteArray()));

		aOut.reset();
		// LinkedHashModel keeps insertion order, so only the first parsed triple, based:s based:p
		// based:o, is written as Turtle, and one statement must come back.
		RDFWriters.write(Stream.of(aModel.iterator().next()), RDFFormat.TURTLE, ImmutableList.of(new SimpleNamespace("based", "urn:b:")), aOut);
		assertEquals(1, parse(new TurtleParser(), aOut.toByteArray()).size());
	}
}
