package com.clarkparsia.blackout;

/**
 * A clause inferred by resolution, which keeps the two clauses it was inferred from: the main premise, one of whose
 * body atoms was resolved, and the side premise, whose head was resolved with it.
 */
public interface InferredClause extends Clause {

	/**
	 * @return the clause whose body atom was resolved
	 */
	Clause mainPremise();

	/**
	 * @return the clause whose head was resolved
	 */
	Clause sidePremise();
}
