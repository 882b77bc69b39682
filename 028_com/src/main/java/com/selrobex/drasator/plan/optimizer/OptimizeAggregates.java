/*
 * Rewrites each group node after its input has been transformed. A non-distinct count whose
 * argument uses only variables assured by the input becomes COUNT(*). A distinct aggregate over a
 * compound expression is fed by a bind under the group, which computes that expression once into a
 * fresh variable. Equal aggregates are kept once, and a bind above the group copies the kept
 * target into each duplicate target. The mUpdatedVars flag is shared by every group this visitor
 * handles, is never reset, and is reported through updatedVars().
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntIntScatterMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.aggregates.Count;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Map;
import java.util.stream.Collectors;

final class OptimizeAggregates extends VisitingPlanNodeOptimizer {

	@Override
	public String name() {
		return "aggregates.bind";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new OptimizingVisitor() {

			// Set once any count is rewritten or any distinct argument is moved into a bind. Since
			// it is never reset, once it is true every later group in the same visit is rebuilt
			// instead of returned unchanged.
			boolean mUpdatedVars = false;

			@Override
			protected PlanNode transform(GroupPlanNode theNode) {

				// The input is visited first and its result read back with getNode(), so the count
				// check and the new binds work on the transformed input.
				theNode.getArg().accept(this);
				final Map<Integer, Aggregate> aAggregates = theNode.getAggregates();
				final PlanNode aArg = getNode();

				// Identical aggregates are computed once; the duplicates are bound to the first target variable
				final ObjectIntMap<Aggregate> aOptimizedAggregates = new ObjectIntHashMap<>(aAggregates.size());
				// Maps a duplicate aggregate's target variable to the target of the first equal
				// aggregate; stays null when there are no duplicates.
				IntIntScatterMap map = null;
				// Maps each compound distinct argument to the fresh variable it is bound to, so
				// equal expressions share one variable.
				ObjectIntMap<Expression> aNewArgs = null;
				Variable aFreshVar = null;

				for (Map.Entry<Integer, Aggregate> aEntry : theNode.getAggregates().entrySet()) {

					Aggregate aAgg = aEntry.getValue();
					final int aTargetVar = aEntry.getKey();

					if (aAgg instanceof Count) {
						aAgg = optimizeCount((Count) aAgg, aArg);
						// optimizeCount returns the same instance when it leaves the count alone,
						// so a reference comparison detects a rewrite.
						if (aAgg != aEntry.getValue()) {
							mUpdatedVars = true;
						}
					}

					// Example: COUNT(DISTINCT e), with e neither a variable nor the wildcard,
					// becomes COUNT(DISTINCT ?f), and ?f is bound to e below the group.
					if (aAgg.isDistinct()
					    && !(aAgg.getArg() instanceof Variable)
					    && !Expressions.isWildcard(aAgg.getArg())) {

						mUpdatedVars = true;
						aNewArgs = aNewArgs == null ? new ObjectIntScatterMap(2) : aNewArgs;
						final Variable aArgVar;
						if (aNewArgs.containsKey(aAgg.getArg())) {
							aArgVar = Expressions.variable(aNewArgs.get(aAgg.getArg()));
						}
						else {
							aFreshVar = PlanUtil.generateFreshVariable(theNode, aFreshVar);
							aNewArgs.put(aAgg.getArg(), aFreshVar.getName());
							aArgVar = aFreshVar;
						}
						// replaceArg is applied to the copy, not to the aggregate taken from the
						// node's map.
						aAgg = aAgg.copy();
						aAgg.replaceArg(aAgg.getArg(), aArgVar);

					}

					// Duplicates are found by aggregate equality after the rewrites above. With
					// {5: SUM(?x), 7: SUM(?x)} and 5 iterated first, 5 is kept and map gets 7→5.
					// Two distinct aggregates over the same compound expression share a fresh
					// variable, so they merge here as well.
					if (aOptimizedAggregates.containsKey(aAgg)) {
						map = map == null ? new IntIntScatterMap(2) : map;
						map.put(aTargetVar, aOptimizedAggregates.get(aAgg));
					}
					else {
						aOptimizedAggregates.put(aAgg, aTargetVar);
					}
				}

				PlanNode aNewArg = aArg;

				if (aNewArgs != null) {
					BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind().arg(aArg);
					for(ObjectIntCursor<Expression> aCursor : aNewArgs) {
						aBindBuilder.bindTo(aCursor.value, aCursor.key);
					}
					aNewArg = aBindBuilder.build();
				}

				// Nothing was merged or rewritten, so the node is kept; it is rebuilt only when
				// the transformed input differs from the original.
				if (map == null && !mUpdatedVars) {
					return aNewArg == theNode.getArg() ? theNode : theNode.toBuilder().arg(aNewArg).build();
				}

				// return a group, possibly followed by a bind
				Map<Integer, Aggregate> aNewAggregates = Streams.stream(aOptimizedAggregates.iterator())
				                                                .collect(Collectors.toMap(theEntry -> theEntry.value,
				                                                                          theEntry -> theEntry.key));

				// The collected map turns aOptimizedAggregates back into target variable →
				// aggregate, holding only the kept targets.
				final PlanNode aGroup = theNode.toBuilder()
				                               .arg(aNewArg)
				                               .withAggregates(aNewAggregates)
				                               .build();

				// For map 7→5 the result is a bind setting ?7 to ?5 over a group that computes
				// only ?5.
				if (map != null) {
					BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind();
					for (IntIntCursor aCursor : map) {
						aBuilder = aBuilder.bindTo(aCursor.key, Expressions.variable(aCursor.value));
					}
					return aBuilder.arg(aGroup).build();
				}
				else {
					return aGroup;
				}
			}

			@Override
			protected boolean updatedVars() {
				return mUpdatedVars;
			}
		};
	}

	/**
	 * Only non-distinct counts are rewritten. COUNT(?x) becomes COUNT(*) when ?x is assured by the
	 * input, because then every row has a value to count.
	 */
	private Aggregate optimizeCount(Count theCount, PlanNode theArg) {

		if (!theCount.isDistinct()) {
			if (isSafeToEliminate(theCount.getArg(), theArg)) {
				return Aggregates.count(Expressions.asterisk(), false);
			}
		}

		return theCount;
	}

	private boolean isSafeToEliminate(Expression theCountArg, PlanNode theGroupByArg) {
		CountArgChecker aChecker = new CountArgChecker(theGroupByArg);
		theCountArg.accept(aChecker);
		return aChecker.mIsSafeToEliminate;
	}

	/**
	 * Walks a count argument. Each variable must be among the input's assured vars, SameTerm and
	 * Bound pass the check on to their arguments, and any other expression fails it.
	 * COUNT(sameTerm(?a, ?b)) qualifies only if both ?a and ?b are assured.
	 */
	private static final class CountArgChecker extends BaseExpressionVisitor {

		boolean mIsSafeToEliminate = true;
		final PlanNode mGroupByArgNode;

		CountArgChecker(PlanNode theGroupByArgNode) {
			mGroupByArgNode = theGroupByArgNode;
		}

		@Override
		protected void defaultVisit(Expression theExpr) {
			mIsSafeToEliminate = false;
		}

		@Override
		public void visit(Variable theExpr) {
			// &= keeps a false set by an earlier variable.
			mIsSafeToEliminate &= mGroupByArgNode.getAssuredVars().contains(theExpr.getName());
		}

		@Override
		protected void visitWithArgs(Expression theExpression) {
			theExpression.getArgs().forEach(a -> a.accept(this));
		}

		@Override
		public void visit(SameTerm theExpr) {
			visitWithArgs(theExpr);
		}

		@Override
		public void visit(Bound theExpr) {
			visitWithArgs(theExpr);
		}
	}
}
