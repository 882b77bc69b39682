/*
 * Moves filter conditions closer to the nodes that bind their variables, choosing per filter
 * between a cautious and an aggressive push. Hint nodes can switch the strategy for the subtree
 * beneath them, and the previous strategy is restored on the way back up. Filters whose constraint
 * has an EXISTS nested below the top level are left where they are.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Pushes filter conditions down the plan tree.
 */

final class PushFilters extends VisitingPlanNodeOptimizer {

	enum Strategy {
		/**
		 * Always push filters as early as possible
		 */
		AGGRESSIVE,
		/**
		 * Push filters early depending on their content
		 */
		DEFAULT,
		/**
		 * Do not push filters early
		 */
		OFF
	}

	/**
	 * Rejects constraints with an EXISTS below the top level; a top-level EXISTS or NOT EXISTS, or
	 * no EXISTS at all, passes.
	 */
	private final Predicate<Expression> mFilterPredicate = (e) -> {
      return !isNestedExists(e);
  };


    @Override
    public String name() {
        return "filters.push";
    }

    @Override
    public boolean essential() {
        return false;
    }

    /**
     * Build a predicate that returns true if the node is compatible with the filter to push.
     * @param theFilter the filter to push down
     * @return the push condition predicate
     */
    static Predicate<PlanNode> getPushCondition(FilterPlanNode theFilter) {
    	Expression aExpr = theFilter.getConstraint();
		// A top-level EXISTS or NOT EXISTS only needs the variables it shares with the filtered
		// argument, not all of its own.
		boolean aExists = aExpr instanceof Exists || aExpr instanceof Not && ((Not) aExpr).getArg() instanceof Exists;
		// Example: filter variables {1, 2, 3} and argument variables {1, 2, 5} give shared
		// variables {1, 2}.
		final Set<Integer> aSharedVars = ImmutableSet.copyOf(Sets.intersection(theFilter.getArg().getAllVars(), theFilter.vars()));

		return (n) -> {
			if (!aExists) {
			    // A plain filter can sit above a node only if that node is assured to bind every
			    // filter variable.
			    return n.getAssuredVars().containsAll(theFilter.vars());
			}

		    return n.getAssuredVars().containsAll(aSharedVars);
    	};
	}

	private static boolean isNestedExists(final Expression theExpr) {
      // A top-level EXISTS or NOT EXISTS is not nested, so it returns false here.
      if (theExpr instanceof Exists || (theExpr instanceof Not && ((Not) theExpr).getArg() instanceof Exists)) {
    	  return false;
      }

      return Expressions.find(theExpr, (e) -> e instanceof Exists)
    		  .isFound();
  }

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new PushingVisitor(theContext, mFilterPredicate);
	}

	@Override
	public boolean needsUpToDateCosts() {
		// The push helpers decide placement from cost estimates, so this optimizer needs them
		// refreshed first.
		return true;
	}

	/**
	 * Pushes filters
	 */
	private static class PushingVisitor extends OptimizingVisitor {

		private static final Logger LOGGER = LoggerFactory.getLogger(PushFilters.class);

		private final OptimizationContext mOptimizationContext;
		private final Predicate<Expression> mFilterPredicate;
		/**
		 * Strategy in effect for the node being visited; changed only for the extent of a hint's
		 * subtree.
		 */
		private Strategy mCurrentStrategy = Strategy.DEFAULT;

		PushingVisitor(OptimizationContext theContext, Predicate<Expression> theFilterPredicate) {
			mOptimizationContext = theContext;
			mFilterPredicate = theFilterPredicate;
		}

		@Override
		protected PlanNode transform(HintNode theNode) {
			String aHint = theNode.hints().getProperty("push.filters");

			Strategy aStrategy = mCurrentStrategy;

			if (aHint != null) {
				try {
					// Hint values are matched case-insensitively; an unknown value is logged and
					// the current strategy is kept.
					mCurrentStrategy = Strategy.valueOf(aHint.toUpperCase());
				}
				catch(IllegalArgumentException e) {
					LOGGER.warn("Invalid value for the {} hint: {}", "push.filters", aHint);
				}
			}

			PlanNode aResult = super.transform(theNode);

			// Restoring the saved strategy limits the hint to this subtree.
			mCurrentStrategy = aStrategy;

			return aResult;
		}

		@Override
		protected PlanNode transform(FilterPlanNode theFilter) {
			// The argument is optimized first, and the original filter is reused when it did not
			// change.
			final PlanNode aArg = transform(theFilter.getArg(), this);

			final FilterPlanNode aFilter = aArg == theFilter.getArg()
					? theFilter
					: theFilter.toBuilder().arg(aArg).build();

			if (mFilterPredicate.test(theFilter.getConstraint())) {
				switch(mCurrentStrategy) {
					case AGGRESSIVE:
						return PushSingleFilterAggressively.push(aFilter, mOptimizationContext);
					case DEFAULT:
						// Constraints that need dictionary access use the cautious push; all
						// others are pushed aggressively.
						if (PlanUtil.requiresDictionaryAccess(theFilter.getConstraint(), mOptimizationContext.getPlanVarInfo())) {
							return PushSingleFilter.push(aFilter, mOptimizationContext);
						}
						else {
							return PushSingleFilterAggressively.push(aFilter, mOptimizationContext);
						}
					// OFF reaches this branch and leaves the switch, so the filter is returned in
					// place.
					default:
				}
			}

			return aFilter;
		}
	}
}
