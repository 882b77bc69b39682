/*
 * Builds the list of candidate physical joins for two plan nodes, each wrapped as a JoinChoice.
 * For every join key that OptimizerUtil reports for the pair, it offers a merge join when
 * OptimizerUtil.canMergeJoin allows one. Unless that merge join is enough for the key, it then
 * adds hash, sort-then-merge, direct-hash or bind variants through addPossibleHashOrMergeJoins,
 * and for inner joins also swapped variants and service joins. When no key yields a candidate,
 * nested-loop joins are the fallback.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableBoolean;

class MainJoinChoiceStrategy implements JoinChoiceStrategy {

	@Override
	public List<JoinChoice> getPossibleJoins(PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
		List<JoinChoice> aJoins = Lists.newArrayListWithExpectedSize(8);

		// True when either input has an unsorted alternative according to
		// OptimizerUtil.getUnsorted; this keeps the loop from settling on a merge join alone.
		boolean aUnsortedOptions = OptimizerUtil.getUnsorted(theLeft) != null || OptimizerUtil.getUnsorted(theRight) != null;


		for (int aJoinKey : OptimizerUtil.getJoinKeys(theLeft, theRight)) {
			// Whether the join key is a context variable on each side; either one being true also
			// forces the full set of candidates after a merge join.
			boolean aLeftJoinCxt = theLeft.getContextVars().contains(aJoinKey);
			boolean aRightJoinCxt = theRight.getContextVars().contains(aJoinKey);

			if (OptimizerUtil.canMergeJoin(aJoinKey, theLeft, theRight)) {
				// Both inputs are marked as sorted on the join key before the merge join is built
				// over them.
				PlanNode aLeft = PlanUtil.setSortKey(theLeft, aJoinKey);
				PlanNode aRight = PlanUtil.setSortKey(theRight, aJoinKey);

				aJoins.add(JoinChoice.of(PlanNodes.join()
				                                  .joinKey(aJoinKey)
				                                  .merge()
				                                  .outer(theOuterType)
				                                  .constraint(theConstraint)
				                                  .left(aLeft)
				                                  .right(aRight)
				                                  .build()));

				// in some cases, we need to consider all possible joins
				if (!aUnsortedOptions && !aLeftJoinCxt && !aRightJoinCxt) {
					// Other strategies for this key are skipped only when neither input has an
					// unsorted alternative and the key is a context variable on neither side.
					continue;
				}
			}

			// The helper may pass null join nodes; these are dropped here rather than wrapped.
			addPossibleHashOrMergeJoins(aJoinKey, theLeft, theRight, theOuterType, theConstraint, theJoin -> {
				if (theJoin != null) {
					aJoins.add(JoinChoice.of(theJoin));
				}
			});

			// Swapped-order and service joins are tried only for inner joins, because an outer
			// join's sides are not interchangeable.
			if (theOuterType == OuterType.None) {
				// The inputs are passed in reverse order with no constraint and OuterType.None,
				// and each result is marked as swapped.
				addPossibleHashOrMergeJoins(aJoinKey, theRight, theLeft, OuterType.None, null, theJoin -> {
					if (theJoin != null) {
						aJoins.add(JoinChoice.swapped(theJoin));
					}
				});

				addPossibleServiceJoins(aJoinKey, theLeft, theRight, aJoins::add);
			}
		}

		// This is reached when every key produced nothing, including when getJoinKeys returns no
		// keys; -1 stands in for the absent join key.
		if (aJoins.isEmpty()) {
			// we couldn't find anything appropriate, so go with a nested loop join
			aJoins.add(JoinChoice.of(createJoin(JoinType.NestedLoop, -1, theLeft, theRight, theOuterType, theConstraint)));
			if (theOuterType == OuterType.None) {
				aJoins.add(JoinChoice.swapped(createJoin(JoinType.NestedLoop, -1, theRight, theLeft, theOuterType, theConstraint)));
			}
		}

		return aJoins;
	}

	/**
	 * If possible, add all possible hash or merge joins
	 */
	private void addPossibleHashOrMergeJoins(final int theJoinKey,
	                                         final PlanNode theLeft,
	                                         final PlanNode theRight,
	                                         final OuterType theOuterType,
	                                         final Expression theConstraint,
	                                         final Consumer<JoinPlanNode> theCreateChoice) {

		// All four flags are true unless isEnabled is overridden, because the base isEnabled
		// returns true for every type.
		final boolean aHashJoinsEnabled = isEnabled(JoinType.Hash);
		final boolean aBindJoinsEnabled = isEnabled(JoinType.Bind);
		final boolean aDirectHashJoinsEnabled = isEnabled(JoinType.DirectHash);
		final boolean aSortMergeJoinsEnabled = isEnabled(JoinType.SortMerge);

		// Records whether anything was handed on, null nodes included; the bind-join decision at
		// the end reads it.
		MutableBoolean aJoinsAdded = new MutableBoolean(false);

		Consumer<JoinPlanNode> aDelegate = (n) -> {
			aJoinsAdded.setTrue();
			theCreateChoice.accept(n);
		};

		// first add all possible hash joins
		if (aHashJoinsEnabled) {
			aDelegate.accept(createHashJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint));
		}

		PlanNode aLeftUnsorted = OptimizerUtil.getUnsorted(theLeft);
		PlanNode aRightUnsorted = OptimizerUtil.getUnsorted(theRight);

		// Unsorted alternatives add hash joins. With a left alternative the pairs are
		// (leftUnsorted, right) and also (leftUnsorted, rightUnsorted) when the right has one.
		// With only a right alternative the pair is (left, rightUnsorted).
		if (aLeftUnsorted != null && aHashJoinsEnabled) {
			aDelegate.accept(createHashJoin(theJoinKey, aLeftUnsorted, theRight, theOuterType, theConstraint));
			if (aRightUnsorted != null) {
				aDelegate.accept(createHashJoin(theJoinKey, aLeftUnsorted, aRightUnsorted, theOuterType, theConstraint));
			}
		}
		else if (aRightUnsorted != null && aHashJoinsEnabled) {
			aDelegate.accept(createHashJoin(theJoinKey, theLeft, aRightUnsorted, theOuterType, theConstraint));
		}

		// now do sort/merge joins
		if (aSortMergeJoinsEnabled && theLeft.getSortType().isCompatible(theJoinKey)) {
			aDelegate.accept(createRightSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint));

			if (aRightUnsorted != null) {
				aDelegate.accept(createRightSortAndMerge(theJoinKey, theLeft, aRightUnsorted, theOuterType, theConstraint));
			}
		}

		if (aSortMergeJoinsEnabled && theRight.getSortType().isCompatible(theJoinKey)) {
			aDelegate.accept(createLeftSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint));

			if (aLeftUnsorted != null) {
				aDelegate.accept(createLeftSortAndMerge(theJoinKey, aLeftUnsorted, theRight, theOuterType, theConstraint));
			}
		}

		int aDirectHashJoinKey;
		// The direct-hash key can differ from theJoinKey. The right input is sorted on that key,
		// while the join itself is still built on theJoinKey.
		if (aDirectHashJoinsEnabled && (aDirectHashJoinKey = OptimizerUtil.getJoinKeyForDirectHashJoin(theLeft, theRight)) >= 0) {
			PlanNode aSortedRight = PlanUtil.setSortKey(theRight, aDirectHashJoinKey);

			aDelegate.accept(createDirectHashJoin(theJoinKey, theLeft, aSortedRight, theOuterType, theConstraint));
			if (aLeftUnsorted != null) {
				aDelegate.accept(createDirectHashJoin(theJoinKey, aLeftUnsorted, aSortedRight, theOuterType, theConstraint));
			}
		}
		else if (aBindJoinsEnabled &&
		         ((!aJoinsAdded.isTrue() ||
		          theLeft.getCardinality().accuracy().compareTo(Accuracy.PROBABLY_ACCURATE) <= 0) &&
		          okForBindJoins(theLeft, theRight))) {
			// This branch is reached only when no direct-hash join was built and okForBindJoins
			// passes. In addition, either nothing has been added so far, or the left cardinality's
			// accuracy compares at or below PROBABLY_ACCURATE.
			aDelegate.accept(createBindJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint));
		}
	}

	/**
	 * Check whether the given right node is ok for bind join
	 */
	private boolean okForBindJoins(PlanNode theLeft, PlanNode theRight) {
		// Starts true, and the visitor only ever sets it to false.
		MutableBoolean aResult = new MutableBoolean(true);

		// Walks the right subtree; cancel() ends the walk at the first disqualifying node.
		theRight.accept(new CancellablePlanNodeVisitor() {
			@Override
			public void visit(final ServicePlanNode theNode) {
				// A service node anywhere in the right input rules out a bind join.
				cancel();
				aResult.setFalse();
			}

			@Override
			public void visit(final DistinctPlanNode theDistinct) {
				// a DISTINCT over a projection sharing no assured vars with the left node rules out a bind join
				if (theDistinct.getArg() instanceof ProjectionPlanNode &&
				    Sets.intersection(theDistinct.getAssuredVars(), theLeft.getAssuredVars()).isEmpty()) {
					cancel();
					aResult.setFalse();
				}
				else {
					// Otherwise the walk continues below the distinct node.
					super.visit(theDistinct);
				}
			}
		});

		return aResult.isTrue();
	}

	/**
	 * If appropriate, add service joins
	 */
	private void addPossibleServiceJoins(final int theJoinKey,
	                                     final PlanNode theLeft,
	                                     final PlanNode theRight,
	                                     final Consumer<JoinChoice> theAdd) {
		// handle service nodes differently
		BiConsumer<Pair<PlanNode, PlanNode>, Boolean> checkServiceAndAddJoin = (nodes, swapped) -> {
			// A service join needs a service that accepts a join argument and has a SPARQL query
			// body. None of its required unbound outputs may be among the other input's assured
			// vars.
			if (nodes.first.getType() == PlanNodeType.Service) {
				ServicePlanNode aSvc = (ServicePlanNode) nodes.first;
				ServiceQuery q = aSvc.getQuery();
				boolean canJoin = q.supportsJoinArgument() &&
						q.isBodySparqlQuery() &&
						Sets.intersection(q.getRequiredUnboundOutputs(), nodes.second.getAssuredVars()).isEmpty();
				if (canJoin) {
					// The swapped flag is true when the service node was the left input; the other
					// input becomes the service join's argument.
					theAdd.accept(new JoinChoice(PlanNodes.serviceJoin()
							.serviceNode(aSvc)
							.arg(nodes.second)
							.build(), swapped, theJoinKey));
				}
			}
		};

		// check whether the left node is a service node we can join with
		checkServiceAndAddJoin.accept(Pair.create(theLeft, theRight), true);
		// check whether the right node is a service node we can join with
		checkServiceAndAddJoin.accept(Pair.create(theRight, theLeft), false);
	}

	private JoinPlanNode createBindJoin(final int theJoinKey,
	                                    final PlanNode theLeft,
	                                    final PlanNode theRight,
	                                    final OuterType theOuterType,
	                                    final Expression theConstraint) {
		return createJoin(JoinType.Bind, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
	}

	private JoinPlanNode createDirectHashJoin(final int theJoinKey,
	                                          final PlanNode theLeft,
	                                          final PlanNode theRight,
	                                          final OuterType theOuterType,
	                                          final Expression theConstraint) {
		return createJoin(JoinType.DirectHash, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
	}

	/**
	 * Merge join for a right input whose sort already suits the key: the left is wrapped in an
	 * explicit sort on the key, and the right is only marked as sorted on it.
	 */
	JoinPlanNode createLeftSortAndMerge(final int theJoinKey,
	                                            final PlanNode theLeft,
	                                            final PlanNode theRight,
	                                            final OuterType theOuterType,
	                                            final Expression theConstraint) {
		return createJoin(JoinType.Merge, theJoinKey,
				PlanNodes.sort()
						.sort(theJoinKey)
						.arg(theLeft)
						.build(),
				PlanUtil.setSortKey(theRight, theJoinKey),
				theOuterType, theConstraint);
	}

	/**
	 * Mirror of createLeftSortAndMerge: the left is marked as sorted on the key, and the right is
	 * wrapped in an explicit sort.
	 */
	JoinPlanNode createRightSortAndMerge(final int theJoinKey,
	                                             final PlanNode theLeft,
	                                             final PlanNode theRight,
	                                             final OuterType theOuterType,
	                                             final Expression theConstraint) {
		return createJoin(JoinType.Merge, theJoinKey, PlanUtil.setSortKey(theLeft, theJoinKey),
			PlanNodes.sort()
					 .sort(theJoinKey)
					 .arg(theRight)
					 .build(),
			theOuterType, theConstraint);
	}

	JoinPlanNode createHashJoin(final int theJoinKey,
	                                    final PlanNode theLeft,
	                                    final PlanNode theRight,
	                                    final OuterType theOuterType,
	                                    final Expression theConstraint) {
		return createJoin(JoinType.Hash, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
	}

	/**
	 * Every join type is enabled here; since the method is neither private nor final, a subclass
	 * can override it to switch types off.
	 */
	boolean isEnabled(final JoinType theType) {
		return true;
	}

	@Override
	public String toString() {
		return "Main join choice strategy";
	}
}
