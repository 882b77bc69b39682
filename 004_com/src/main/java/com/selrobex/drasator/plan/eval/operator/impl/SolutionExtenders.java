package com.selrobex.drasator.plan.eval.operator.impl;

import java.util.Set;

/**
 * <p>
 * Class for constructing SolutionExtender implementations.
 * </p>
 * <p>
 * <b>Warning:</b> A SolutionExtender instance creates objects that are only valid for the
 * life of the SolutionExtender instance.
 * </p>
 *
 */
class SolutionExtenders {

	/**
	 * Each call returns a new extender. Its output is valid only while that extender lives.
	 */
	static ArraySolutionExtender array() {
		return new ArraySolutionExtender();
	}

	/**
	 * Each call returns a new lean extender built from theVars.
	 */
	static LeanSolutionExtender lean(final Set<Integer> theVars) {
	    return new LeanSolutionExtender(theVars);
	}
	
}
