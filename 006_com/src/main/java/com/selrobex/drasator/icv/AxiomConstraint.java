/*
 * Wraps one Pellet axiom as an integrity constraint: the constructor translates the axiom into a
 * Pellet constraint through a shared translator, and every other view is derived from that result.
 * The same translated constraint feeds the readable Terp text from toString, the SelectQuery, the
 * RDF statements and a SPARQL string restricted to named graphs. The statements and the query
 * string are built lazily and cached in fields, and copies share those cached values. Equality and
 * hashing depend only on the wrapped axiom.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.ic.DefaultICTranslator;
import com.clarkparsia.pellet.ic.ICOptions;
import com.clarkparsia.pellet.ic.ICTranslator;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.sesame.SesameRDFOutputs;
import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.selrobex.drasator.ContextSets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 * <p>Wrapper for a Pellet Axiom Constraint</p>
 * 
 */
final class AxiomConstraint extends AbstractConstraint implements Constraint {

	private final com.clarkparsia.pellet.ic.Constraint mAxiomConstraint;
	private Set<Statement> mStatements = null;
	private String mQuery = null;
	private Set<URI> mQueryContexts = null;
	
	/**
	 * One translator instance serves every AxiomConstraint, and it rewrites sameAs into equality
	 * during translation.
	 */
	private static final ICTranslator mTranslator = new DefaultICTranslator(Options.of(ICOptions.TRANSLATE_SAME_AS_INTO_EQUALITY, true));
	
	private static final PrefixMapping DEFAULT_PREFIXES = new PrefixMapping();

	AxiomConstraint(final Axiom theAxiom) {
		Preconditions.checkNotNull(theAxiom, "Cannot create a constraint from a null Axiom");
		
		// Translation is serialized on the shared static translator, so constructors running on
		// different threads take turns.
		synchronized (mTranslator) {
			mAxiomConstraint = mTranslator.translate(theAxiom);
		}

		// The translator may produce no constraint for an axiom; the check then stops construction
		// with a NullPointerException instead of leaving a wrapper with no constraint.
		Preconditions.checkNotNull(mAxiomConstraint, "Cannot create a constraint from this axiom");
	}
	
	/**
	 * Copies share the translated constraint and the cached query, contexts and statements by
	 * reference, so a copy made after toStatements returns the same set object.
	 */
	private AxiomConstraint(final AxiomConstraint theConstraint) {
		mAxiomConstraint = theConstraint.mAxiomConstraint;
		mQuery = theConstraint.mQuery;
		mQueryContexts = theConstraint.mQueryContexts;
		mStatements = theConstraint.mStatements;
	}

	@Override
	public String toString(final Iterable<Namespace> theNamespaces) {
		return Objects.toStringHelper(this)
				      .addValue(toString(mAxiomConstraint.getAxiom(), theNamespaces))
				      .toString();
	}
	
	private String toString(final Axiom theAxiom, final Iterable<Namespace> theNamespaces) {
		PrefixMapping aPrefixMapping = DEFAULT_PREFIXES;

		if (theNamespaces != null) {
			aPrefixMapping = new PrefixMapping(false);

			for (Namespace aNamespace : theNamespaces) {
				aPrefixMapping.setMapping(aNamespace.getPrefix(), aNamespace.getName());
			}
		}
		
		StringWriter sw = new StringWriter();
		OntologyWriter writer = new TerpWriterFactory().create(Options.of(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping,
		                                                                  OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false));
		try {
			writer.write(Collections.singleton(theAxiom), sw);

			return sw.toString().trim();
		}
		catch (IOException e) {
			// If writing fails, the axiom's own toString is used so a string is still returned.
			return theAxiom.toString();
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AxiomConstraint that = (AxiomConstraint) o;

		return mAxiomConstraint != null ? mAxiomConstraint.getAxiom().equals(that.mAxiomConstraint.getAxiom()) : that.mAxiomConstraint == null;

	}

	@Override
	public int hashCode() {
		// Hashes the axiom alone, matching equals, which also compares only the axioms.
		return mAxiomConstraint.getAxiom().hashCode();
	}
	
	@Override
	SelectQuery toSelectQuery() {
		return mAxiomConstraint.getQuery();
	}
	
	@Override
	Set<Statement> toStatements() {
		// Built on the first call only; later calls return the same cached set.
		if (mStatements == null) {
			mStatements = Sets.newHashSet();
			RDFAxiomWriters.create().write(Collections.singleton(mAxiomConstraint.getAxiom()), SesameRDFOutputs.forCollection(mStatements));
		}

		return mStatements;
	}

	@Override
	String toQuery() {
		return toQuery(ContextSets.DEFAULT_ONLY);
	}
	
	String toQuery(final Collection<URI> theContexts) {
		// The query is built and cached on the first call. Later calls with the same contexts
		// return the cached string.
		Set<URI> aContexts = Sets.newHashSet(theContexts);
		// Contexts are compared as sets, so [g1, g2] and [g2, g1, g1] reuse the cached string
		// while [g1] rebuilds it.
		if (mQuery == null || !aContexts.equals(mQueryContexts)) {
			SelectQuery squery = mAxiomConstraint.getQuery();
			for (URI context : theContexts) {
				squery.addGraphURI(context.stringValue());				
			}
			mQuery = ICV.toSPARQL(squery);
			mQueryContexts = aContexts;
		}
		
		return mQuery;
	}

	@Override
	public AxiomConstraint copy() {
		return new AxiomConstraint(this);
	}

	@Override
	public boolean supportsViolationBindings() {
		return true;
	}

	@Override
	public boolean supportsViolationExplanation() {
		return true;
	}
}
