/*
 * Editable proof node whose expression, status and children can change after construction. Each
 * expression change recomputes the axiom. Equality and hashing use that axiom and the status, so
 * changing either while the node is held in a hash set or map leaves it unfindable there.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

public final class MutableProofNode extends AbstractProofNode implements ProofNode {
	private Axiom mAxiom;
	private Expression mExpression;
	private ProofNodeStatus mStatus;
	private Set<ProofNode> mChildren;

	public MutableProofNode(final Expression theExpression,
	                        final ProofNodeStatus theStatus) {
		this(theExpression, theStatus, ImmutableList.<ProofNode>of());
	}

	public MutableProofNode(final Expression theExpression,
	                        final ProofNodeStatus theStatus,
	                        final Iterable<ProofNode> theChildren) {

		mStatus = theStatus;

		// Copies into an insertion-ordered set, so children that are equal collapse into one and
		// their order is kept. Later changes to the caller's iterable have no effect here.
		mChildren = Sets.newLinkedHashSet(theChildren);
		// Uses the setter so the axiom is derived the same way as on later updates.
		setExpression(theExpression);
	}

	@Override
	public Expression getExpression() {
		return mExpression;
	}

	@Override
	public ProofNodeStatus getStatus() {
		return mStatus;
	}

	/**
	 * Set the expression on the node and the derived axiom
	 * @param theExpression the new expression
	 */
	public void setExpression(Expression theExpression) {
		mExpression = theExpression;
		mAxiom = mExpression == null ? null : ReasoningUtils.convertToAxiom(theExpression);
	}

	public void setStatus(final ProofNodeStatus theStatus) {
		mStatus = theStatus;
	}

	public void addChild(final ProofNode theChild) {
		mChildren.add(theChild);
	}

	public void addChildren(final Iterable<ProofNode> theChildren) {
		Iterables.addAll(mChildren, theChildren);
	}

	@Override
	public Iterable<ProofNode> getChildren() {
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		// Read live from the set, unlike the frozen node's cached flag.
		return !mChildren.isEmpty();
	}

	@Override
	protected Axiom getAxiom() {
		return mAxiom;
	}
}
