/*
 * Immutable holder for a query in clause form, together with its query terms in a fixed order and
 * three flags telling whether it contains TBox, ABox or hybrid atoms. toString prints the clause
 * followed by that list of terms.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.List;

final class QueryClausificationResult {
	private final Clause mQuery;
	private final boolean mTBox;
	private final boolean mABox;
	private final boolean mHybrid;
	/**
	 * The list is kept as passed in, so the caller and this object share it.
	 */
	private final List<QueryTerm> mVarsInOrder;
	
	public QueryClausificationResult(Clause aQuery, List<QueryTerm> theVarsInOrder, boolean containsTBox, boolean containsABox, boolean containsHybrid) {
		mQuery = aQuery;
		mVarsInOrder = theVarsInOrder;
		mTBox = containsTBox;
		mABox = containsABox;
		mHybrid = containsHybrid;
	}
	
	public List<QueryTerm> variables() {
		return mVarsInOrder;
	};
	
	public boolean containsHybridAtoms() {
		return mHybrid;
	}
	
	public boolean containsABoxAtoms() {
		return mABox;
	}
	
	public boolean containsTBoxAtoms() {
		return mTBox;
	}
	
	public Clause getQuery() {
		return mQuery;
	}
	
	@Override
	public String toString() {
		return mQuery.toString() + " " + mVarsInOrder;
	};
}
