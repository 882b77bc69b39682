/*
 * Turns RDF statements into readable axiom text. Statements are converted to axioms by
 * ReasoningUtils and written by a Terp ontology writer into an internal StringWriter, using
 * prefixes taken from the given namespaces. Output builds up across write calls until reset, and
 * toString returns everything buffered so far. The static toString helpers create a fresh writer
 * for each call.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterFactory;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.collect.Iterables;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;

public final class ExpressionWriter {
	public static String toString(final Statement... theStmts) {
		return toString(Arrays.asList(theStmts));
	}

	public static String toString(final Iterable<Namespace> theNamespaces, final Statement... theStmts) {
		return toString(theNamespaces, Arrays.asList(theStmts));
	}

	public static String toString(final Iterable<Statement> theStmts) {
		return toString(Namespaces.DEFAULT, theStmts);
	}

	public static String toString(final Iterable<Namespace> theNamespaces, final Iterable<Statement> theStmts) {
		// A new instance per call means nothing is left over from earlier output.
		return new ExpressionWriter(theNamespaces).write(theStmts).toString();
	}

    /**
     * One writer factory is shared by all instances; each instance still creates its own
     * OntologyWriter from it.
     */
    private static final OntologyWriterFactory FACTORY = new TerpWriterFactory();

	/**
	 * Filled in the constructor and used both by the ontology writer and by formatURI, so
	 * shortened names match the rendered axioms.
	 */
	private final PrefixMapping aPrefixMapping = new PrefixMapping(false);

	private OntologyWriter writer;

	private StringWriter sw;

	public ExpressionWriter() {
		this(Namespaces.DEFAULT);
	}

	public ExpressionWriter(final Iterable<Namespace> theNamespaces) {
		this(theNamespaces, Options.empty());
	}

	public ExpressionWriter(final Iterable<Namespace> theNamespaces, final Options theOptions) {

		for (final Namespace aNamespace : theNamespaces) {
			aPrefixMapping.setMapping(aNamespace.prefix(), aNamespace.iri());
		}

		// The options are copied before being set, then given this instance's prefix mapping, with
		// prefix auto-generation turned off so the writer invents no prefixes beyond those passed
		// in.
		writer = FACTORY.create(theOptions
				.copy()
				.set(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping)
				.set(OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false));

		sw = new StringWriter();
	}

    /**
     * Shortens a full URI to prefixed form using the same mapping the axiom writer uses.
     */
    public String formatURI(final String theURI) {
    	return aPrefixMapping.qname(theURI, false);
    }

	public ExpressionWriter write(final Iterable<Statement> theStmts) {
		// Axioms are written first; the rule content lines follow after all of them.
		writeAxioms(ReasoningUtils.convertToAxioms(theStmts));

		// output the rule content of the statements as-is
		for (final Statement aStmt : theStmts) {
			// Statements whose predicate is RuleVocab.content have their object's lexical form
			// appended verbatim, each followed by the platform line separator.
			if (aStmt.predicate().equals(RuleVocab.content)) {
				sw.append(Value.lex(aStmt.object()));
				sw.append(SystemUtils.LINE_SEPARATOR);
			}
		}

		return this;
	}

	public ExpressionWriter writeAll(final Iterable<? extends Iterable<Statement>> theStmts) {
		// All groups are flattened into one conversion, and unlike write, no rule content lines
		// are appended.
		return writeAxioms(ReasoningUtils.convertToAxioms(Iterables.concat(theStmts)));
	}

	protected ExpressionWriter writeAxioms(final Iterable<Axiom> theAxioms) {
        try {
        	writer.write(theAxioms, sw);
        }
        catch (IOException e) {
            // The IOException is rethrown unchecked, so the fluent write methods declare no
            // exceptions.
            throw new RuntimeException(e);
        }

        return this;
    }

	public ExpressionWriter reset() {
		// Empties the buffer but keeps the same ontology writer and prefix mapping; ProofWriter
		// calls this before rendering each node.
		sw.getBuffer().setLength(0);

		return this;
	}

	@Override
	public String toString() {
		return sw.toString();
	}
}
