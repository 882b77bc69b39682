/*
 * Turns RDF statements into text by converting them to axioms and passing them to an ontology
 * writer from a TerpWriterFactory. That writer appends to an in-memory buffer using prefixes built
 * from the given namespaces. The static toString helpers build a fresh writer for each call. An
 * instance can be reused, but only after calling reset between writes, because each write appends
 * to what is already buffered.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterFactory;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

public final class ExpressionWriter {

	private static final OntologyWriterFactory FACTORY = new TerpWriterFactory();

	/**
	 * Filled from the namespaces in the constructor and shared by the ontology writer and
	 * formatURI, so both abbreviate URIs with the same prefixes; when two namespaces share a
	 * prefix, the later one's mapping is applied last.
	 */
	private final PrefixMapping aPrefixMapping = new PrefixMapping(false);
	private OntologyWriter writer;
	private StringWriter sw;
	
	public static String toString(Statement... theStmts) {
		return toString(Arrays.asList(theStmts));
	}

	public static String toString(Iterable<Namespace> theNamespaces, Statement... theStmts) {
		return toString(theNamespaces, Arrays.asList(theStmts));
	}

	public static String toString(Iterable<Statement> theStmts) {
		return toString(Namespaces.DEFAULT, theStmts);
	}
	
	public static String toString(Iterable<Namespace> theNamespaces, Iterable<Statement> theStmts) {
		return new ExpressionWriter(theNamespaces).write(theStmts).toString();
	}
	
	public ExpressionWriter() {
		this(Namespaces.DEFAULT);
	}

	public ExpressionWriter(Iterable<Namespace> theNamespaces) {
		for (Namespace aNamespace : theNamespaces) {
			aPrefixMapping.setMapping(aNamespace.getPrefix(), aNamespace.getName());
		}
		// Prefix generation is turned off, so only the supplied namespaces appear as prefixes in
		// the output.
		writer = FACTORY.create(Options.of(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping,
										   OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false));
		sw = new StringWriter();
	}
	
	public String formatURI(String theURI) {
		return aPrefixMapping.qname(theURI, false);
	}
	
	public ExpressionWriter write(Iterable<Statement> theStmts) {
		return writeAxioms(ReasoningUtils.convertToAxioms(theStmts));
	}

	public ExpressionWriter writeAll(Iterable<? extends Iterable<Statement>> theStmts) {
		// Flattens all statement groups into one sequence before conversion, so they are written
		// as a single batch.
		return writeAxioms(ReasoningUtils.convertToAxioms(Iterables.concat(theStmts)));
	}

	protected ExpressionWriter writeAxioms(Iterable<Axiom> theAxioms) {
		try {
			writer.write(theAxioms, sw);
			return this;
		}
		catch (IOException e) {
			// The IOException is rethrown unchecked so write calls can be chained without a throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	public ExpressionWriter reset() {
		// Empties the buffer but keeps the ontology writer and prefix mapping, so the next write
		// starts a fresh string.
		sw.getBuffer().setLength(0);
		return this;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return sw.toString();
	}

}
