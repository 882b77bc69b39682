/*
 * Frozen proof node. Expression, status and children are fixed in the constructor, and the axiom
 * and the has-children flag are derived there once and cached.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.google.common.collect.Iterables;

/**
 * An implementation of a frozen proof node
 */
final class ImmutableProofNode extends AbstractProofNode implements ProofNode {
	private final Iterable<ProofNode> mChildren;
	private final boolean hasChildren;
	private final Expression mExpression;
	private final Axiom mAxiom;
	private final ProofNodeStatus mStatus;

	public ImmutableProofNode(final Expression theExpression, final ProofNodeStatus theStatus, final Iterable<ProofNode> theChildren) {
		mChildren = theChildren;

		// Checked once; the children iterable is stored as given, not copied.
		hasChildren = !Iterables.isEmpty(mChildren);

		mExpression = theExpression;
		// Converting here lets equals and hashCode read a stored axiom instead of converting on
		// each call; a null expression gives a null axiom.
		mAxiom = mExpression == null ? null : ReasoningUtils.convertToAxiom(mExpression);
		mStatus = theStatus;
	}

	@Override
	public Expression getExpression() {
		return mExpression;
	}

	@Override
	public ProofNodeStatus getStatus() {
		return mStatus;
	}

	@Override
	public Iterable<ProofNode> getChildren() {
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		return hasChildren;
	}

	@Override
	protected Axiom getAxiom() {
		return mAxiom;
	}
}
