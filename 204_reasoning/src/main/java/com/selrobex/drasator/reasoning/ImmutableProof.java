/*
 * Holds one proof node whose fields are fixed at construction, and its accessors return them as
 * stored. The named graphs are copied into an immutable set, while the children Iterable is kept
 * as given.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.drasator.stark.IRI;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;


final class ImmutableProof extends AbstractProof {

	private final Iterable<Proof> mChildren;
	private final boolean hasChildren;
	private final com.drasator.stark.Axiom mExpression;
	private final Axiom mAxiom;
	private final ProofType mType;
	private final Set<IRI> mNamedGraphs;
	private final Proof mAlternate;
	
	public ImmutableProof(final com.drasator.stark.Axiom theExpression, final ProofType theType, final Iterable<Proof> theChildren, final Iterable<IRI> theNamedGraphs, final Proof theAlternate) {
		mChildren = theChildren;
		// Computed once here; if the children Iterable changes later, hasChildren still reports
		// the value from construction.
		hasChildren = ! Iterables.isEmpty(mChildren);
		mExpression = theExpression;
		// Only the first axiom from the conversion is kept, or null when the expression is null or
		// converts to none; this value feeds equals and hashCode in the parent class.
		mAxiom = (mExpression == null)
		            ? null 
		            : Iterables.getFirst(ReasoningUtils.convertToAxioms(mExpression), null);
		mType = theType;
		// Duplicate graphs collapse into one, and ImmutableSet.copyOf rejects null elements.
		mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
		mAlternate = theAlternate;
	}
	
	/** {@inheritDoc} */
	@Override
	public com.drasator.stark.Axiom getExpression() {
		return mExpression;
	}
	
	/** {@inheritDoc} */
	@Override
	public ProofType getType() {
		return mType;
	}
	
	/** {@inheritDoc} */
	@Override
	public Iterable<Proof> getChildren() {
		return mChildren;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return hasChildren;
	}

	/** {@inheritDoc} */
	@Override
	protected Axiom getAxiom() {
		return mAxiom;
	}
	
	/** {@inheritDoc} */
	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	/** {@inheritDoc} */
	@Override
	public Proof getAlternate() {
		return mAlternate;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean hasAlternate() {
		// An alternate exists exactly when a non-null one was passed to the constructor.
		return mAlternate != null;
	}
	
}
