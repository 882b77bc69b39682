package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

/**
 * <p>A Horn clause: a head atom that holds whenever all atoms of the body hold. A clause with an empty body is a
 * fact. Clauses are immutable; the variables of a clause are those of its head and body.</p>
 */
public interface Clause {

	/**
	 * @return the atoms of the body, in their natural order
	 */
	ImmutableList<Term> getBody();

	/**
	 * @return the head atom
	 */
	Term getHead();

	/**
	 * @return the variables of the clause, those of the head first, each once
	 */
	ImmutableList<Variable> getVariables();

	/**
	 * @return the greatest depth of the body atoms
	 */
	int bodyDepth();

	/**
	 * @return the greatest depth of the atoms of the clause
	 */
	int depth();

	/**
	 * @return a copy of the clause
	 */
	Clause copy();

	/**
	 * @return true if the head occurs in the body
	 */
	boolean isTautology();
}
