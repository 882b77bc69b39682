package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>Generates a map of all equality expressions over pairs of variables. These can then be used in an optimizer to rewrite bgps so that projections aren't needed for variables which are equivalent.</p>
 * <p/>
 * <p>Example: if there is the expression:</p>
 * {@code ?x = ?y AND ?y = 2}
 * <p/>
 * the resulting map will contain the pair {@code (?x, ?y)} which can allow replacing all instances of ?x with ?y in the query.</p>
 */
final class FindEqVarsAndExprs extends BaseValueProviderVisitor {

	/**
	 * True while anywhere below an Or. An equality there need not hold for every solution, so it
	 * is not recorded.
	 */
	private boolean inOr;

	private boolean inAnd;

	private Map<Compare, Pair<Integer, Integer>> mEqVarMap = Maps.newHashMap();

	private Map<SameTerm, Pair<Integer, Integer>> mSameTermMap = Maps.newHashMap();

	/**
	 * Call between uses; the maps otherwise accumulate across visits.
	 */
	public void reset() {
		inAnd = false;
		inOr = false;

		mEqVarMap.clear();
		mSameTermMap.clear();
	}

	/**
	 * Returns a copy, so changes to it do not affect this visitor.
	 */
	public Map<Compare, Pair<Integer, Integer>> getEqualsVariables() {
		return Maps.newHashMap(mEqVarMap);
	}

	public Map<SameTerm, Pair<Integer, Integer>> getSameTermVariables() {
		return Maps.newHashMap(mSameTermMap);
	}

	@Override
	public void visit(Compare theCompare) {
		// Records only EQ between two variables. In {@code ?x = ?y AND ?y = 2} just (?x, ?y) is
		// recorded, because ?y = 2 has a constant.
		if (!inOr &&
			theCompare.getOp() == Compare.Op.EQ &&
			theCompare.getFirstArg() instanceof VarBindingProvider &&
			theCompare.getSecondArg() instanceof VarBindingProvider) {

			mEqVarMap.put(theCompare, Pair.create(((VarBindingProvider) theCompare.getFirstArg()).getBindingName(),
												  ((VarBindingProvider) theCompare.getSecondArg()).getBindingName()));
		}

		// Continues into the arguments. The SameTerm case below does not.
		super.visit(theCompare);
	}

	@Override
	public void visit(And theAnd) {
		boolean oldInAnd = inAnd;

		inAnd = true;

		super.visit(theAnd);

		inAnd = oldInAnd;
	}

	@Override
	public void visit(Or theOr) {
		// The previous flag is restored on exit, so nested Or nodes leave it set only while their
		// own children are visited.
		boolean oldInOr = inOr;

		inOr = true;

		super.visit(theOr);

		inOr = oldInOr;
	}

	/**
	 * Equalities under a negation are never recorded.
	 */
	@Override
	public void visit(Not theNot) {
		// the child is not visited
	}

	@Override
	public void visit(SameTerm theSameTerm) {
		if (!inOr &&
			theSameTerm.getFirstArg() instanceof VarBindingProvider && theSameTerm.getSecondArg() instanceof VarBindingProvider) {

			mSameTermMap.put(theSameTerm, Pair.create(((VarBindingProvider) theSameTerm.getFirstArg()).getBindingName(),
													  ((VarBindingProvider) theSameTerm.getSecondArg()).getBindingName()));
		}
	}
}
