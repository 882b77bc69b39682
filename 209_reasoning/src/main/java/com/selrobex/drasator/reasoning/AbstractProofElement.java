/*
 * Base for proof elements that keeps the children exactly as passed.
 */
package com.selrobex.drasator.reasoning;

import com.google.common.collect.Iterables;

public abstract class AbstractProofElement implements ProofElement {
	private final Iterable<ProofNode> mChildren;
	private final boolean hasChildren;

	public AbstractProofElement(final Iterable<ProofNode> theChildren) {
		mChildren = theChildren;

		// Checked once here, so later changes to a mutable children iterable do not change this
		// answer.
		hasChildren = !Iterables.isEmpty(mChildren);
	}

	@Override
	public Iterable<ProofNode> getChildren() {
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		return hasChildren;
	}
}
