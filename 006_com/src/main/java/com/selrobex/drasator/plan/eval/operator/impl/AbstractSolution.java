/*
 * Base Solution that stores a multiplicity (default 1), one long value and a transient next link
 * used to chain solutions. The copy constructor copies the multiplicity and the value but not the
 * link.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

abstract class AbstractSolution implements Solution {

	protected long mMultiplicity = 1;

	protected long value;

	protected AbstractSolution() {
	}

	protected AbstractSolution(AbstractSolution theSoln) {
		this.mMultiplicity = theSoln.mMultiplicity;
		this.value = theSoln.value;
	}

	@Override
	public void clear() {
		// Resets all three fields to their initial state, including unlinking the solution from
		// any chain.
		mMultiplicity = 1;
		next = null;
		value = 0;
	}

	// -------------------------//
	//
	// Multiplicity Operations //
	//
	// -------------------------//


	@Override
	public final long getMultiplicity() {
		return mMultiplicity;
	}

	@Override
	public final void setMultiplicity(long theMult) {
		mMultiplicity = theMult;
	}

	/**
	 * Marked transient, so Java serialization skips the chain link.
	 */
	private transient Solution next;

	@Override
	public final Solution getNext() {
		return this.next;
	}

	@Override
	public final void setNext(Solution theNext) {
		this.next = theNext;
	}

	@Override
	public final long getValue() {
		return value;
	}

	@Override
	public final void setValue(long value) {
		this.value = value;
	}

}
