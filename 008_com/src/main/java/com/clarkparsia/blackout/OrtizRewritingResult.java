package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * The rewriting of a select query: the clauses of the rewriting together with the query and its select variables,
 * in the order in which they are the arguments of the query head.
 */
public class OrtizRewritingResult extends RewritingResult {

	private final SelectQuery mQuery;

	private final ImmutableList<com.clarkparsia.pellet.api.term.entity.Variable> mVariables;

	public OrtizRewritingResult(final SelectQuery theQuery, final List<com.clarkparsia.pellet.api.term.entity.Variable> theVariables,
	                            final Set<Clause> theClauses) {
		super(theClauses);
		mQuery = theQuery;
		mVariables = ImmutableList.copyOf(theVariables);
	}

	public SelectQuery getQuery() {
		return mQuery;
	}

	/**
	 * @return the select variables, in the order of the arguments of the query head
	 */
	public List<com.clarkparsia.pellet.api.term.entity.Variable> getVariables() {
		return mVariables;
	}
}
