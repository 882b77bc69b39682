package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * An optimizer which handles pushing filter in the query plan to their optimal position.
 *
 * @see com.selrobex.drasator.query.hints.CoreHints#PUSH_FILTERS
 */
@OptionalOptimizer
final class PushFilters extends VisitingPlanNodeOptimizer {

	/**
	 * A predicate which matches expressions which are <em>not</em> Exists or <code>not exists</code> and do
	 * <em>not</em> contain deeply nested Exists expressions.
	 */
	private final Predicate<Expression> mFilterPredicate = e -> !isNestedExists(e);

	@Override
	public String name() {
		return "filters.push";
	}

	/**
	 * Returns false for a bare Exists or a Not wrapping an Exists, and true only when an Exists
	 * sits deeper inside the expression. Filters for which this is true are left where they are.
	 */
	private static boolean isNestedExists(final Expression theExpr) {
		if (theExpr instanceof Exists ||
		    theExpr instanceof Not && ((Not) theExpr).getArg() instanceof Exists) {
			return false;
		}
		return Expressions.find(theExpr, e -> e instanceof Exists).isFound();
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new PushingVisitor(theContext, mFilterPredicate);
	}

	@Override
	public boolean needsUpToDateCosts() {
		return true;
	}

	/**
	 *
	 * Visitor which traverses the query plan, looking for filters to optimize
	 *
	 */
	private static class PushingVisitor extends OptimizingVisitor {

		private final OptimizationContext mOptimizationContext;

		private final Predicate<Expression> mFilterPredicate;

		private CoreHints.PushFilters.Strategy mCurrentStrategy = CoreHints.PushFilters.Strategy.DEFAULT;

		PushingVisitor(final OptimizationContext theContext, final Predicate<Expression> theFilterPredicate) {
			mOptimizationContext = theContext;
			mFilterPredicate = theFilterPredicate;
		}

		@Override
		protected PlanNode transform(final HintNode theNode) {
			CoreHints.PushFilters.Strategy aOld = mCurrentStrategy;
			// A hint sets the strategy only for the subtree under this node. The finally block
			// restores the outer strategy so that sibling subtrees do not inherit it.
			mCurrentStrategy = Hints.getHintValue(theNode, CoreHints.PUSH_FILTERS, mCurrentStrategy);
			try {
				return super.transform(theNode);
			}
			finally {
				mCurrentStrategy = aOld;
			}
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			return binaryTransform(theNode);
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theFilter) {

			// split conjunctions into separate filters, then optimize the argument
			FilterPlanNode aDecomposed = decompose(theFilter);
			// When the filter was split, the argument is the chain of split filters, so each inner
			// conjunct filter is visited and pushed on its own.
			PlanNode aArg = TransformingPlanNodeVisitor.transform(aDecomposed.getArg(), this);

			// The original node is kept when its argument came back unchanged, so an unsplit,
			// unmoved filter keeps its identity.
			FilterPlanNode aFilter = aArg == theFilter.getArg()
				? theFilter
				: aDecomposed.toBuilder()
					.arg(aArg)
					.build();

			if (mFilterPredicate.test(aFilter.getConstraint())) {
				switch (mCurrentStrategy) {
					case AGGRESSIVE:
						return PushSingleFilterAggressively.push(aFilter, mOptimizationContext);
					case DEFAULT:
						final Expression aFExp = aFilter.getConstraint();
						// Constraints that need no dictionary access are pushed as deep as
						// possible. The others are placed by cost.
						return !PlanUtil.requiresDictionaryAccess(aFExp, mOptimizationContext.getPlanVarInfo())
							? PushSingleFilterAggressively.push(aFilter, mOptimizationContext)
							: PushSingleFilter.push(aFilter, mOptimizationContext);
					// Any other strategy leaves the filter in its current position.
					default:
						break;
				}
			}

			return aFilter;
		}

		/**
		 * Decompose this filter node into multiple filters.  For filters which can be split into <code>n</code>
		 * conjunctive clauses, there is no point in keeping it like that, if it is worth pushing the whole filter then
		 * it is worth pushing the individual clauses.  It could be that it ends up on the same level, in which case it
		 * represents no difference, but if it does differ then it will be beneficial.
		 */
		private FilterPlanNode decompose(final FilterPlanNode theFilter) {

			// Top of the chain of split filters built so far. It stays null when no conjunct was
			// split out.
			final MutableObject<FilterPlanNode> aTopFilter = new MutableObject<>();

			theFilter.getConstraint()
			         .accept(new BaseExpressionVisitor() {
				         // Only And expressions are split. Every other expression is left as one
				         // conjunct.
				         @Override
				         protected void defaultVisit(final Expression theExpr) {
				         }

				         @Override
				         protected void visitWithArgs(final Expression theExpression) {
				         }

				         @Override
				         public void visit(final And theExpr) {
					         Expression aLeft = theExpr.getFirstArg();
					         Expression aRight = theExpr.getSecondArg();

					         // The left side is decomposed first, so its filters end up below any
					         // filters added for the right side.
					         final boolean aLeftDecomposed = decompose(aLeft);
					         final boolean aRightDecomposed = decompose(aRight);

					         if (!aLeftDecomposed) {
						         if (aRightDecomposed) {
							         // The right side already built a chain, so the left conjunct
							         // is stacked on top of it.
							         aTopFilter.setValue(PlanNodes.filter(aLeft, aTopFilter.getValue()));
						         }
						         else {
							         // this is where we split out the filter into two different filters;
							         // the split is only done if the conjuncts use different vars or
							         // differ in whether they require dictionary access
							         Set<Integer> aLeftVars = CollectVariables.vars(aLeft);
							         Set<Integer> aRightVars = CollectVariables.vars(aRight);

							         boolean aLeftDict = PlanUtil.requiresDictionaryAccess(aLeft, mOptimizationContext.getPlanVarInfo());
							         boolean aRightDict = PlanUtil.requiresDictionaryAccess(aRight, mOptimizationContext.getPlanVarInfo());

							         // Returning without touching the chain makes the enclosing
							         // decompose call report this And as not split.
							         if (aLeftDict == aRightDict && aLeftVars.equals(aRightVars)) {
								         return;
							         }

							         FilterPlanNode aExisting = aTopFilter.getValue();
							         // The first split sits directly on the original argument.
							         // Later splits stack on the existing chain.
							         PlanNode aArg = aExisting == null ? theFilter.getArg() : aExisting;
							         // Builds filter(right, filter(left, arg)).
							         aTopFilter.setValue(PlanNodes.filter(aRight, PlanNodes.filter(aLeft, aArg)));
						         }
					         }
					         // if the left side was split out then we already properly placed it
					         else if (!aRightDecomposed) {
						         aTopFilter.setValue(PlanNodes.filter(aRight, aTopFilter.getValue()));
					         }
				         }

				         // Reports whether visiting the expression replaced the chain top,
				         // compared by identity.
				         boolean decompose(final Expression theExpr) {

					         final FilterPlanNode aCurrentFilter = aTopFilter.getValue();

					         theExpr.accept(this);

					         return aCurrentFilter != aTopFilter.getValue();
				         }
			         });

			return aTopFilter.getValue() == null
			       ? theFilter
			       : aTopFilter.getValue();
		}
	}

	/**
	 * Provide a predicate which is true for all plan nodes which <em>provide</em> all variables used for this filter
	 * node.
	 * <p>
	 * If the filter is an exists or <code>not exists</code>, the predicate only requires the variables shared between
	 * the filter and its argument.
	 */
	static Predicate<PlanNode> getPushCondition(final FilterPlanNode theFilter) {
		final Expression aExpr = theFilter.getConstraint();

		final boolean aExists = aExpr instanceof Exists ||
		                        (aExpr instanceof Not && ((Not) aExpr).getArg() instanceof Exists);

		// Copied once because Sets.intersection returns a live view.
		Set<Integer> aSharedVars = ImmutableSet.copyOf(Sets.intersection(theFilter.getArg().getAllVars(), theFilter.vars()));

		return n -> {
			if (!aExists) {
				// A node qualifies only if its assured variables cover every variable of the
				// filter.
				return n.getAssuredVars().containsAll(theFilter.vars());
			}
			else {
				return n.getAssuredVars().containsAll(aSharedVars);
			}
		};
	}
}
