/*
 * Wraps a Pellet integrity-constraint axiom as a Drasator constraint. The constructor translates
 * the axiom once through a single shared translator. The RDF statements for the axiom are built on
 * first request and then cached. The string form renders the axiom in Terp syntax, using either
 * default prefixes or only the caller's namespaces. Equality and hashing use the underlying axiom,
 * not the translated constraint.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.ic.DefaultICTranslator;
import com.clarkparsia.pellet.ic.ICOptions;
import com.clarkparsia.pellet.ic.ICTranslator;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.stark.StarkRDFOutputs;
import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Set;

/**
 * <p>Constraint defined by a Pellet IC Axiom</p>
 */
final class AxiomConstraint extends AbstractConstraint implements Constraint {

	private final com.clarkparsia.pellet.ic.Constraint mAxiomConstraint;
	private Set<Statement> mStatements = null;
	private String mQuery = null;

	/**
	 * One translator is shared by every instance. It is configured to turn owl:sameAs into
	 * equality during translation.
	 */
	private static final ICTranslator mTranslator = new DefaultICTranslator(Options.of(ICOptions.TRANSLATE_SAME_AS_INTO_EQUALITY, true));

	private static final PrefixMapping DEFAULT_PREFIXES = new PrefixMapping();

	AxiomConstraint(final Axiom theAxiom) {
		Preconditions.checkNotNull(theAxiom, "Cannot create a constraint from a null Axiom");

		// The translator is static and shared, so translations from all instances are serialized
		// on it.
		synchronized (mTranslator) {
			mAxiomConstraint = mTranslator.translate(theAxiom);
		}

		// A translation that yields null ends construction with a NullPointerException carrying
		// this message.
		Preconditions.checkNotNull(mAxiomConstraint, "Cannot create a constraint from this axiom");
	}

	/**
	 * Used by copy(). The copy shares the same translated constraint, query string and cached
	 * statement set as the source, so an already built set is not rebuilt.
	 */
	private AxiomConstraint(AxiomConstraint theConstraint) {
		mAxiomConstraint = theConstraint.mAxiomConstraint;
		mQuery = theConstraint.mQuery;
		mStatements = theConstraint.mStatements;
	}

	@Override
	public String toString(Namespaces theNamespaces) {
		return MoreObjects.toStringHelper(this)
						  .addValue(toString(mAxiomConstraint.getAxiom(), theNamespaces))
						  .toString();
	}

	/**
	 * With null namespaces the default prefix mapping is used. Otherwise only the supplied
	 * prefixes are used. If writing fails, the axiom's own toString is returned instead.
	 */
	private String toString(final Axiom theAxiom, final Namespaces theNamespaces) {
		PrefixMapping aPrefixMapping = DEFAULT_PREFIXES;
		if (theNamespaces != null) {
			aPrefixMapping = new PrefixMapping(false); // important we don't get default values, we want only user defined namespaces
			for (Namespace aNamespace : theNamespaces) {
				aPrefixMapping.setMapping(aNamespace.prefix(), aNamespace.iri());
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
			return theAxiom.toString();
		}
	}

	public com.clarkparsia.pellet.ic.Constraint getAxiomConstraint() {
		return mAxiomConstraint;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final AxiomConstraint that = (AxiomConstraint) o;

		// Two constraints are equal when their source axioms are equal, which keeps this
		// consistent with hashCode below.
		return mAxiomConstraint != null ? mAxiomConstraint.getAxiom().equals(that.mAxiomConstraint.getAxiom())
		                                : that.mAxiomConstraint == null;
	}

	@Override
	public int hashCode() {
		return mAxiomConstraint.getAxiom().hashCode();
	}

	public Set<Statement> toStatements() {
		// The first call writes the axiom as RDF into a linked set that keeps the writer's order.
		// Later calls return that same cached set.
		if (mStatements == null) {
			mStatements = Sets.newLinkedHashSet();
			RDFAxiomWriters.create().write(Collections.singleton(mAxiomConstraint.getAxiom()), StarkRDFOutputs.forCollection(mStatements));
		}

		return mStatements;
	}

	public AxiomConstraint copy() {
		return new AxiomConstraint(this);
	}

	@Override
	public boolean supportsViolationExplanation() {
		return true;
	}
}
