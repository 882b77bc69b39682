/*
 * Gives proof nodes equality, hashing and text based only on the derived axiom and the status. Two
 * nodes with the same axiom and status therefore match even if their expressions or children
 * differ, and their text comes from ProofWriter.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.google.common.base.Objects;

abstract class AbstractProofNode implements ProofNode {
	/**
	 * Return the Axiom that corresponds to this node as per the Pellet API
	 * @return the corresponding axiom
	 */
	protected abstract Axiom getAxiom();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getAxiom() == null) ? 0 : getAxiom().hashCode());
		result = prime * result + ((getStatus() == null) ? 0 : getStatus().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		// The check accepts any subclass, so a frozen node and a mutable node with equal axiom and
		// status are equal.
		if (obj instanceof AbstractProofNode) {
			AbstractProofNode other = (AbstractProofNode) obj;
			return Objects.equal(getAxiom(), other.getAxiom()) && getStatus() == other.getStatus();
		}

		return false;
	}

	@Override
	public String toString() {
		return ProofWriter.toString(this);
	}
}
