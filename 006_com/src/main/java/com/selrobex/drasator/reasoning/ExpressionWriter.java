/*
 * Renders RDF statements as text through a Pellet ontology writer, shortening URIs with a fixed
 * set of namespace prefixes. Statements are first converted to axioms by ReasoningUtils and then
 * passed to the writer, which appends to one StringWriter. The static toString overloads build a
 * fresh instance, write once and return the text. An instance can be reused: each write adds to
 * the same buffer, and reset clears it.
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

/**
 * <p>
 * A mini-utility class to wrap some of the pellet render writer functionality
 * </p>
 *
 */
public final class ExpressionWriter {
	public static String toString(Statement... theStmts) {
		return toString(Arrays.asList(theStmts));
	}

	public static String toString(Iterable<Namespace> theNamespaces, Statement ... theStmts) {
		return toString(theNamespaces, Arrays.asList(theStmts));
	}

	/**
	 * With no namespaces given, Namespaces.DEFAULT supplies the prefixes.
	 */
	public static String toString(Iterable<Statement> theStmts) {
		return toString(Namespaces.DEFAULT, theStmts);
	}

	public static String toString(Iterable<Namespace> theNamespaces, Iterable<Statement> theStmts) {
        return new ExpressionWriter(theNamespaces).write(theStmts).toString();
	}

    private static final OntologyWriterFactory FACTORY =  new TerpWriterFactory();

    /**
     * The writer options and formatURI share this prefix table, so both shorten URIs with the same
     * prefixes.
     */
    private final PrefixMapping aPrefixMapping = new PrefixMapping(false);

    private OntologyWriter writer;
    private StringWriter sw;

    public ExpressionWriter() {
        this(Namespaces.DEFAULT);
    }

    public ExpressionWriter(Iterable<Namespace> theNamespaces) {
        for(Namespace aNamespace : theNamespaces) {
            aPrefixMapping.setMapping(aNamespace.getPrefix(), aNamespace.getName());
        }

        // Automatic prefix generation is switched off, so the output uses only the prefixes
        // supplied to the constructor.
        writer = FACTORY.create(Options.of(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping,
                                   OntologyWriterOptions.AUTO_GENERATE_PREFIXES, Boolean.FALSE));

        sw = new StringWriter();
    }

    /**
     * Format the given URI using the context prefixes
     */
    public String formatURI(String theURI) {
        // Uses the same mapping the writer uses, so URIs are shortened the same way as in written
        // output.
        return aPrefixMapping.qname(theURI, false);
    }

    public ExpressionWriter write(Iterable<Statement> theStmts) {
        return writeAxioms(ReasoningUtils.convertToAxioms(theStmts));
    }

    /**
     * The nested collections are flattened into one sequence, so every statement goes through a
     * single conversion and write call.
     */
    public ExpressionWriter writeAll(Iterable<? extends Iterable<Statement>> theStmts) {
        return writeAxioms(ReasoningUtils.convertToAxioms(Iterables.concat(theStmts)));
    }

    protected ExpressionWriter writeAxioms(Iterable<Axiom> theAxioms) {
        try {
            // Output is appended to sw, so earlier writes stay in the buffer until reset.
            writer.write(theAxioms, sw);
        }
        catch (IOException e) {
            // The IOException is wrapped unchecked so the chained write methods need no throws
            // clause.
            throw new RuntimeException(e);
        }

        return this;
    }

    public ExpressionWriter reset() {
        // Truncating the buffer empties the output but keeps the same writer and StringWriter.
        sw.getBuffer().setLength(0);

        return this;
    }

    @Override
    public String toString() {
        // Returns all text written since construction or the last reset.
        return sw.toString();
    }
}
