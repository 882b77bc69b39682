package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.statistics.EstimateCardinality;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Datatype;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.IsBNode;
import com.selrobex.drasator.plan.filter.expr.IsLiteral;
import com.selrobex.drasator.plan.filter.expr.IsResource;
import com.selrobex.drasator.plan.filter.expr.IsURI;
import com.selrobex.drasator.plan.filter.expr.Label;
import com.selrobex.drasator.plan.filter.expr.Lang;
import com.selrobex.drasator.plan.filter.expr.LocalName;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Regex;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;

/*
 TODO 
 - do basic algebraic simplification
 - do something cleverer
 - also have these selectivity estimates extend upwards for join estimation
    
 */
final class FilterSelectivityEstimator extends BaseValueProviderVisitor {

	/**
	 * Estimates the fraction of rows the condition keeps; a top expression whose visit does
	 * nothing leaves the starting value of 1.
	 */
	public static double estimateSelectivity(IndexReader theReader, PlanVarInfo theInfo, ValueProvider theValueProvider) {
		FilterSelectivityEstimator aEstimator = new FilterSelectivityEstimator(theReader, theInfo);
		theValueProvider.accept(aEstimator);
		return aEstimator.mSelectivity;
	}

	/**
	 * Starts at 1 so expressions with an empty visit count as keeping every row.
	 */
	private double mSelectivity = 1;
	private final PlanVarInfo mVarInfo;
	private final IndexReader mReader;

	private FilterSelectivityEstimator(IndexReader theReader, PlanVarInfo theVarInfo) {
		mReader = theReader;
		mVarInfo = theVarInfo;
	}

	/**
	 * Estimates a subexpression on its own: resets to 1, visits, then restores the caller's value
	 * so the parent's running estimate is not overwritten.
	 */
	private double selectivity(ValueProvider theNode) {
		double aCurr = mSelectivity;
		mSelectivity = 1.0;

		theNode.accept(this);
		double aResult = mSelectivity;
		mSelectivity = aCurr;
		return aResult;
	}

	/**
	 * Fallback for every expression type without its own visit.
	 */
	@Override
	protected void defaultVisit(ValueProvider theProvider) {
		// Sane default?
		mSelectivity = 0.5;
	}

	@Override
	public void visit(VarBindingProvider theExpr) {
		/*
		 * Selectivity for single variable expressions is a no-op, if this value provider
		 * is part of a filter or an expression the expression should handle the calculation
		 */
	}

	@Override
	public void visit(ConstantValueProvider theExpr) {
	  /*
	   * Selectivity for constant expressions is a no-op, if this value provider is part
	   * of a filter or an expression the expression should handle the calculation
	   */
	}

	@Override
	public void visit(Not theExpr) {
		// Example: an argument at 0.3 gives 0.7; an argument with an empty visit gives 1 - 1 = 0.
		mSelectivity = 1 - selectivity(theExpr.getArg());
	}

	@Override
	public void visit(LocalName theExpr) {
		/*
		 * Selectivity for local name expressions is a no-op, if this value provider is part
		 * of a filter or an expression the expression should handle the calculation
		 */
	}

	@Override
	public void visit(Label theExpr) {
		/*
		 * Selectivity for label expressions is a no-op, if this value provider is part
		 * of a filter or an expression the expression should handle the calculation
		 */
	}

	@Override
	public void visit(Lang theExpr) {
		/*
		 * Selectivity for language expressions is a no-op, if this value provider is part
		 * of a filter or an expression the expression should handle the calculation
		 */
	}

	// FILTER ~ sameTerm(?a, ?b)
	// FILTER ~ ?a = ?b ?0 : ?1
	@Override
	public void visit(SameTerm theExpr) {
		// sameTerm is estimated as an equality between its two arguments.
		mSelectivity = comparisonSelectivity(theExpr.getFirstArg(), theExpr.getSecondArg(), Compare.Op.EQ);
	}

	/**
	 * Only constants and plain variables are understood; anything else on either side gives 0.5.
	 */
	private double comparisonSelectivity(ValueProvider theLeft, ValueProvider theRight, Compare.Op theOp) {
		boolean aLeftIsConstant = ValueProviders.isConstant(theLeft);
		boolean aRightIsConstant = ValueProviders.isConstant(theRight);

		boolean aLeftIsVar = ValueProviders.isVariable(theLeft);
		boolean aRightIsVar = ValueProviders.isVariable(theRight);

		if (!aLeftIsConstant && !aLeftIsVar || !aRightIsConstant && !aRightIsVar) {
			// We don't know which of the selectivity estimates to use, so just apply the default value
			return 0.5;
		}

		// Constants are cast to ProvidesLong, so both must implement it. EQ and NE compare the
		// long values; ordered operators are evaluated directly, and an evaluation error counts as
		// 0.
		if (aLeftIsConstant && aRightIsConstant) {
			// both provide long values, determine the selectivity
			long aLeftIndex = ((ProvidesLong) theLeft).longValue();
			long aRightIndex = ((ProvidesLong) theRight).longValue();

			switch (theOp) {
				case EQ:
					return aLeftIndex == aRightIndex ? 1 : 0;
				case GT:
				case GTE:
				case LT:
				case LTE:
					try {
						return DefaultCompare.isTrue(theOp, theLeft, theRight) ? 1 : 0;
					} catch (ValueProviderException e) {
						return 0;
					}
				case NE :
					return aLeftIndex == aRightIndex ? 0 : 1;
				default:
					return 0;
			}
		} else if (!aLeftIsConstant && !aRightIsConstant) {
			// We don't know so use the default
			return 0.5;
		}
		
		// otherwise one is a constant, the other a var and use the var binding
		// provider to determine the var and compare with that.
		
		// TODO get the VarInfo information for where this expr is relative to the scan node
		int aVar = ValueProviders.isVariable(theLeft) ? ((VarBindingProvider) theLeft).getBindingName() : ((VarBindingProvider)theRight).getBindingName();

		// Exactly one side is a variable here; the other is the constant and must implement
		// ProvidesLong.
		long aConst = ValueProviders.isVariable(theLeft) ? ((ProvidesLong) theRight).longValue() : ((ProvidesLong)theLeft).longValue();

		// Equality uses index statistics and NE is its complement; every ordered comparison is a
		// flat 0.01.
		switch (theOp) {
			case EQ:
				return estimateVarEqualsConstantSelectivity(aVar, aConst);
			case NE:
				return 1 - estimateVarEqualsConstantSelectivity(aVar, aConst);
			case GT:
			case GTE:
			case LT:
			case LTE:
				return 0.01;
			default:
				return 0;
		}
	}

	@Override
	public void visit(Datatype theExpr) {
		/*
		 * Selectivity for type expressions is a no-op, if this value provider is part
		 * of a filter or an expression the expression should handle the calculation
		 */
	}

	@Override
	public void visit(FunctionProvider theExpr) {
    /*
     * Generic function providers do not implement any selectivity, but wrappers
     * around these could
     */
	}

	/**
	 * The type tests IsBNode, IsURI, IsResource and IsLiteral all use a fixed 0.3.
	 */
	@Override
	public void visit(IsBNode theExpr) {
		// TODO this could be estimated more cleverly than this, better stats needed
		mSelectivity = 0.3;
	}

	@Override
	public void visit(IsURI theExpr) {
		// TODO this could be estimated more cleverly than this, better stats needed
		mSelectivity = 0.3;
	}

	@Override
	public void visit(IsResource theExpr) {
		// TODO this could be estimated more cleverly than this, better stats needed
		mSelectivity = 0.3;
	}

	@Override
	public void visit(IsLiteral theExpr) {
		// TODO this could be estimated more cleverly than this, better stats needed
		mSelectivity = 0.3;
	}

	@Override
	public void visit(And theExpr) {
		// TODO this kind of depends on how the condition is written, so perhaps
		// a min ordering would be a sane guess OR alternatively (and perhaps more propertly) 
		// factor in joint probability

		// take the minimum of the two expressions selectivities
		ValueProvider aArg1 = theExpr.getFirstArg();
		ValueProvider aArg2 = theExpr.getSecondArg();

		// Both sides are estimated separately through selectivity(). Example: 0.3 and 0.01 give
		// 0.01.
		mSelectivity = Math.min(selectivity(aArg1), selectivity(aArg2));
	}

	@Override
	public void visit(Or theExpr) {
		// TODO this kind of depends on how the condition is written, so perhaps
		// a max ordering would be a sane guess OR alternatively (and perhaps more propertly) 
		// factor in joint probability
		// take the maximum of the two expressions selectivities
		ValueProvider aArg1 = theExpr.getFirstArg();
		ValueProvider aArg2 = theExpr.getSecondArg();
		// Example: 0.3 and 0.01 give 0.3.
		mSelectivity = Math.max(selectivity(aArg1), selectivity(aArg2));
	}

	@Override
	public void visit(Compare theExpr) {
		mSelectivity = comparisonSelectivity(theExpr.getFirstArg(), theExpr.getSecondArg(), theExpr.getOp());
	}

	/**
	 * Only the test argument counts; the branch values are ignored.
	 */
	@Override
	public void visit(If theIf) {
    /*
     * Assume that the first argument is the test, but perhaps there is something
     * more meaningful to do here like for example if the second and third were
     * constants this is a filter on that... not quite sure what it is A
     * FILTER ~ ?x = "foo" ? true : false
     */
		mSelectivity = selectivity(theIf.getFirstArg());
	}

	/**
	 * Any pattern gets a fixed 0.01.
	 */
	@Override
	public void visit(Regex theExpr) {
		// TODO can we estimate this better? 
		mSelectivity = 0.01;
	}


	@Override
	public void visit(Coalesce theExpr) {
    /*
     * There's probably something smarter we can do here but not sure what that would be,
     * if this filter is part of a join expression the scan range selectivity will be
     * used, otherwise the filter selectivity is not used.
     */
	}

	@Override
	public void visit(Exists theExists) {
    /*
     * There's probably something smarter we can do here but not sure what that would be,
     * if this filter is part of a join expression the scan range selectivity will be
     * used, otherwise the filter selectivity is not used.
     */
	}

	@Override
	public void visit(In theExpr) {
		// This is basically turned into a set of comparisons of the expr against a each entry in the list
		// If any one of the items is within the range then we don't discard
		// so take the max
		double aSel = 0;
		// Each list entry is estimated as an equality with the tested expression, keeping the
		// highest value; an empty list gives 0.
		for (ValueProvider aProvider : theExpr.getExprList()) {
			double aValSel = comparisonSelectivity(theExpr.getExpr(), aProvider, Compare.Op.EQ);
			if (aValSel > aSel) {
				aSel = aValSel;
			}
		}

		mSelectivity = aSel;
	}

	@Override
	public void visit(Root theExpr) {
		// Visits the argument directly rather than through selectivity(), so the argument's result
		// becomes this estimator's result.
		theExpr.getArg().accept(this);
	}

	/**
	 * Unbound variables for the positions left open in the range scans below.
	 */
	static final Variable one = Variable.of(1);
	static final Variable two = Variable.of(2);
	static final Variable three = Variable.of(3);

	/**
	 * Finds the position of the variable from the var info, checked in subject, predicate, object
	 * order; a variable in none of them is treated as a context. Divides the estimate for a scan
	 * with that position fixed to the constant by the estimate for a full scan in the matching
	 * index order; a full scan of 0 gives 0.
	 */
	private double estimateVarEqualsConstantSelectivity(int theVar, long theConst) {
		/*
		 * vars with ?s P O should be keyed by ?p only
		 * vars with S ?p O should be keyed by ?o only
		 * etc. 
		 */
		if (mVarInfo == null) {
			// We have no var info, so use the default returned by the visitor
			return 0.5;
		}


		if (mVarInfo.getSubjects().contains(theVar)) {
			// estimate based on the full subject scan and the range scan S=const
			long aCardinality = EstimateCardinality.getCardinality(mReader, IndexOrders.selectOrder(mReader, IndexOrder.S));
			return (aCardinality == 0)
					? 0
					: EstimateCardinality.getCardinality(mReader, Variable.of(EvalUtil.TRUE, theConst), one, two) / (double) aCardinality;
		} else if (mVarInfo.getPredicates().contains(theVar)) {
			// estimate based on the full predicate scan and the range scan P=const
			long aCardinality = EstimateCardinality.getCardinality(mReader, IndexOrders.selectOrder(mReader, IndexOrder.P));
			return (aCardinality == 0)
			? 0
			: EstimateCardinality.getCardinality(mReader, one, Variable.of(EvalUtil.TRUE, theConst), two) / (double) aCardinality;
		} else if (mVarInfo.getObjects().contains(theVar)) {
			// estimate based on the full object scan and the range scan O=const
			long aCardinality = EstimateCardinality.getCardinality(mReader, IndexOrders.selectOrder(mReader, IndexOrder.O));
			return (aCardinality == 0)
			? 0
			: EstimateCardinality.getCardinality(mReader, one, two, Variable.of(EvalUtil.TRUE, theConst)) / (double) aCardinality;
		} else {
			// estimate based on the full context scan and the range scan C=const
			long aCardinality = EstimateCardinality.getCardinality(mReader, IndexOrders.selectOrder(mReader, IndexOrder.C));
			return (aCardinality == 0)
			? 0
			: EstimateCardinality.getCardinality(mReader, one, two, three, theConst) / (double) aCardinality;
		}
	}
}
