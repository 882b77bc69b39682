package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.DistinctValuesEstimator;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OptimizerUtil {

	protected static final Logger LOGGER = LoggerFactory.getLogger(OptimizerUtil.class);

	private OptimizerUtil() {
		throw new AssertionError();
	}

	/**
	 * Empty and singleton nodes yield at most one row, so they count as sorted on any variable.
	 */
	private static boolean triviallySorted(final PlanNode theNode) {
		return theNode.getType() == PlanNodeType.Empty || theNode.getType() == PlanNodeType.Singleton;
	}

	static boolean canMergeJoin(final int theJoinVar, PlanNode theLeft, PlanNode theRight) {
		// -1 means there is no join variable.
		if (theJoinVar == -1) {
			return false;
		}

		final boolean aLeftOpMergeCompatible = (theLeft.getSortType().isSorted() && theLeft
		                                                                               .getSortType()
		                                                                               .isCompatible(theJoinVar))
		                                       || triviallySorted(theLeft);
		final boolean aRightOpMergeCompatible = (theRight.getSortType().isSorted() && theRight.getSortType()
		                                                                                      .isCompatible(theJoinVar))
		                                        || triviallySorted(theRight);
		return aLeftOpMergeCompatible && aRightOpMergeCompatible;
	}

	public static Set<Integer> getCommonVars(PlanNode theLeft, PlanNode theRight) {
		return Sets.intersection(theLeft.getAssuredVars(), theRight.getAssuredVars());
	}

	static JoinChoiceStrategy getJoinChoiceStrategy(final JoinChoiceStrategy.Config theConfig) {
		switch (theConfig) {
			case Economic:
				return new MemorySavingJoinChoiceStrategy();
			default:
				// Every config other than Economic falls through to the main strategy.
				return new MainJoinChoiceStrategy();
		}
	}

	static PlanNode optimizeOuterJoin(JoinPlanNode theJoin, JoinChoiceStrategy theJoinChoiceStrategy,
	                                  OptimizationContext theContext) {
		if (theJoin.isOuter()) {
			return TransformingPlanNodeVisitor.transform(theJoin, new OuterJoinOptimize(theContext, theJoinChoiceStrategy));
		}
		return theJoin;
	}

	/**
	 * Returns a copy re-keyed to -1 only for a simple, non-fixed sort whose keys include -1;
	 * otherwise null, which callers must check.
	 */
	static PlanNode getUnsorted(PlanNode theNode) {
		final SortType aSortType = theNode.getSortType();
		if (aSortType.isSimpleSorted() && !aSortType.isFixed()) {
			if (aSortType.getSortKeys().contains(-1)) {
				return PlanUtil.setSortKey(theNode, -1);
			}
		}
		return null;
	}

	/**
	 * Return the set of join keys
	 */
	static Iterable<Integer> getJoinKeys(final PlanNode theLeft, final PlanNode theRight) {
		final Set<Integer> allKeys = getCommonVars(theLeft, theRight);

		// if there is at most one key we cannot omit anything so there is no need for further filtering
		if (Iterators.advance(allKeys.iterator(), 2) <= 1) {
			return allKeys;
		}

		// otherwise, if there are alternative keys, we prefer non-constant variables for hash joins,
		// where constant variables are either variables whose value is bound to a constant through
		// a BIND or a variable that is bound to a constant in a context; if there are no non-constant alternatives all keys are kept
		return () -> {
			final Iterator<Integer> keys = Iterators.filter(allKeys.iterator(),
			                                                theVar -> !theLeft.getContextVars().contains(theVar) &&
			                                                          !theRight.getContextVars().contains(theVar) &&
			                                                          !isConstant(theLeft, theVar) &&
			                                                          !isConstant(theRight, theVar));
			return keys.hasNext() ? keys : allKeys.iterator();
		};
	}

	public static boolean isConstant(PlanNode theNode, Integer theVar) {
		return new ConstantValueEstimator(theVar, theNode).isConstant();
	}

	/**
	 * Return the join key to be used for a direct hash join with theRight as the build phase, where theRight is a non-smallish scan child,
	 * that is sorted by the returned key
	 */
	static int getJoinKeyForDirectHashJoin(PlanNode theLeft, PlanNode theRight) {
		// A right side estimated below one million rows never gets a direct hash join.
		if (theRight.getCardinality().value() < 1E06) {
			return -1;
		}

		final SortType aRightSort = theRight.getSortType();
		final Set<Integer> aAltKeys = Sets.intersection(aRightSort.getSortKeys(), theLeft.getAssuredVars());
		// When several sort keys are shared, the first in set iteration order wins.
		return aAltKeys.isEmpty() ? -1 : aAltKeys.iterator().next();
	}

	/** returns <code>true</code> if the join has more than one potential join key */
	public static boolean hasAlternativeJoinKeys(JoinPlanNode theJoin) {
		final Iterator<Integer> aKeys = getCommonVars(theJoin.getLeft(), theJoin.getRight()).iterator();
		return Iterators.advance(aKeys, 2) > 1;
	}

	/** replaces a join with multiple shared variables by a join on a single key variable, renaming the other shared variables on each side */
	public static JoinPlanNode eliminateAlternativeKeys(final JoinPlanNode theJoin, final IndexReader theReader) {

		// assure that the transformation is triggered only if needed
		assert Sets.intersection(theJoin.getLeft().getAllVars(), theJoin.getRight().getAllVars()).size() > 1;

		// Fresh ids start above the largest variable in the whole join: with max 12, the first
		// renamed var gets 13 on the left and 14 on the right.
		final MutableInt nextVar = new MutableInt(Ordering.natural().max(theJoin.getAllVars()));
		return (JoinPlanNode) TransformingPlanNodeVisitor.transform(theJoin, new TransformingPlanNodeVisitor() {

			@Override
			protected PlanNode transform(JoinPlanNode theNode) {
				// Children are reduced first, so nested joins already have a single key before
				// this join's shared vars are computed.
				final PlanNode left = TransformingPlanNodeVisitor.transform(theNode.getLeft(), this);
				final PlanNode right = TransformingPlanNodeVisitor.transform(theNode.getRight(), this);
				JoinPlanNode join = theNode.toBuilder().left(left).right(right).build();

				if (!hasAlternativeJoinKeys(join)) {
					return join;
				}

				// pick the key by join type preference, breaking ties with estimated numbers of distinct values
				int key = -1;
				double keyMaxValues = -1;
				EstimationJoinType keyJoinType = null;
				// This uses all variables, not just assured ones as hasAlternativeJoinKeys does.
				for (int var : Sets.intersection(left.getAllVars(), right.getAllVars())) {
					final EstimationJoinType joinType = getJoinTypeForEstimation(var, left, right);
					// A lower ordinal is preferred: SubjectStar, then SubjectObject, then Other.
					if (keyJoinType == null || keyJoinType.compareTo(joinType) > 0) { // better cost
						key = var;
						keyJoinType = joinType;
						keyMaxValues = -1;
					}
					else if (keyJoinType.compareTo(joinType) == 0) { // equal cost, so we decide on the number of distinct values
						final double varMaxValues = DistinctValuesEstimator.estimate(var, join, theReader);
						// The current key's distinct-value estimate is computed lazily, only once
						// a tie occurs.
						keyMaxValues = keyMaxValues == -1 ? DistinctValuesEstimator.estimate(key, join, theReader)
						                                  : keyMaxValues;
						if (varMaxValues > keyMaxValues) {
							key = var;
							keyMaxValues = varMaxValues;
						}
					}
				}

				// now we have selected the best variable to join upon; all other shared variables get fresh names on each side
				final PlanNodeVarReplacer leftReplacer = new VarReplacer().insertBind(false);
				final PlanNodeVarReplacer rightReplacer = new VarReplacer().insertBind(false);

				for (int var : Sets.intersection(left.getAllVars(), right.getAllVars())) {
					if (var != key) {
						// Each side gets a different fresh variable, so after renaming the chosen
						// key is the only variable the two sides share.
						leftReplacer.var(var, Expressions.variable(nextVar.incrementAndGet()));
						rightReplacer.var(var, Expressions.variable(nextVar.incrementAndGet()));
					}
				}

				return join.toBuilder().joinKey(key).left(leftReplacer.replace(left)).right(rightReplacer.replace(right)).build();
			}

			private EstimationJoinType getJoinTypeForEstimation(int var, PlanNode left, PlanNode right) {
				if (left.getSubjectVars().contains(var) && right.getSubjectVars().contains(var)) {
					return EstimationJoinType.SubjectStar;
				}
				else if (left.getSubjectVars().contains(var) && right.getObjectVars().contains(var) ||
				         left.getObjectVars().contains(var) && right.getSubjectVars().contains(var)) {
					return EstimationJoinType.SubjectObject;
				}
				else {
					return EstimationJoinType.Other;
				}
			}
		});
	}

	/**
	 * wrapper used to create Cardinality estimates
	 */
	static Cardinality estimateCardinality(final Iterable<? extends PlanNode> theOperators, final Costs theCosts) {

		return new AlgebraicCardinalityEstimator().algebraicEstimation(theOperators, theCosts);
	}

	/**
	 * Returns whether lazy solutions should be used for the plan rooted at the given node.
	 */
	public static boolean useLazySolutions(PlanNode root) {
		final MutableBoolean result = new MutableBoolean(false);
		// The visit stops as soon as an order, sort, distinct or grouped aggregation is met. The
		// result is true if a path, bind, ungrouped aggregation or value-generating service is
		// reached first.
		root.accept(new CancellablePlanNodeVisitor() {

			@Override
			public void visit(final MinusPlanNode minus) {
				minus.getLeft().accept(this);
				// The right side of a minus is examined only for SkipLookup and Loop evaluation,
				// and only when the left side did not already decide.
				if (result.isTrue()) {
					cancel();
				}
				else if (minus.getEvaluation() == MinusPlanNode.Evaluation.SkipLookup || minus.getEvaluation() == MinusPlanNode.Evaluation.Loop) {
					minus.getRight().accept(this);
				}
			}

			@Override
			public void visit(PathPlanNode theNode) {
				result.setValue(true);
			}

			@Override
			public void visit(MaterializedHashJoinPlanNode join) {
				join.getLeft().accept(this); // don't care about the right sub-tree here
			}

			@Override
			public void visit(OrderPlanNode theNode) {
				cancel();
			}

			@Override
			public void visit(SortPlanNode theNode) {
				cancel();
			}

			@Override
			public void visit(DistinctPlanNode theNode) {
				cancel();
			}

			@Override
			public void visit(BindPlanNode theNode) {
				result.setValue(true);
			}

			@Override
			public void visit(final GroupPlanNode group) {
				if (!group.getGroupVars().isEmpty()) {
					// group by requires materializing the solutions
					cancel();
				}
				else {
					// aggregates without group by always return a result
					result.setValue(true);
				}
			}

			@Override
			public void visit(ServicePlanNode service) {
				// the service query is not inspected further
				if (service.getQuery().generatesValues()) {
					result.setValue(true);
				}
			}

			@Override
			public void visit(final ServiceJoinPlanNode serviceJoin) {
				serviceJoin.getServiceNode().accept(this);
			}

			@Override
			public void visit(final UnnestPlanNode unnest) {
				super.visit(unnest);
			}
		});

		return result.booleanValue();
	}


	/**
	 * A var replacer that does not affect cardinality estimates
	 */
	private static final class VarReplacer extends PlanNodeVarReplacer {
		private PlanNode preserveCardinality(PlanNode theOriginal, PlanNode theResult) {
			theResult.setCardinality(theOriginal.getCardinality());
			theResult.setCost(theOriginal.getCost());
			return theResult;
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			return preserveCardinality(theNode, super.transform(theNode));
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			return preserveCardinality(theNode, super.transform(theNode));
		}
	}

	/**
	 * Classification based on cost. The ordering is used to make compareTo natural, hence, the ordering defines a preference order for join keys.
	 */
	private static enum EstimationJoinType implements Comparable<EstimationJoinType> {
		SubjectStar,
		SubjectObject,
		Other
	}

	/**
	 * Estimator used to check whether a variable takes a single value in the target node
	 */
	private static final class ConstantValueEstimator extends DistinctValuesEstimator {

		ConstantValueEstimator(int theVar, PlanNode theNode) {
			super(theVar, theNode);
		}

		@Override
		protected double estimate(int theVar, PlanNode theNode) {
			// Nested estimates use this class too, so scans stay uninspected at every level.
			return new ConstantValueEstimator(theVar, theNode).estimate();
		}

		@Override
		public void visit(ScanNode theScan) {
			// scans are not inspected
		}

		boolean isConstant() {
			return estimate() == 1d;
		}

		@Override
		protected IndexReader getIndexReader() {
			throw new UnsupportedOperationException();
		}
	}
}
