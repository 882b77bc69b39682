/*
 * Static helpers for choosing and shaping joins. Most of them start from getCommonVars, the
 * variables assured on both sides of a join, which are the candidate join keys. canMergeJoin tests
 * those keys against each side's sort type, and getJoinKeys orders them for a caller.
 * eliminateAlternativeKeys renames every shared variable except the chosen key, so each join keeps
 * exactly one. Other helpers pick a join strategy from configuration, drop a removable sort key,
 * choose a key for a direct hash join and delegate cardinality estimates to the index statistics.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.RenameVariables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OptimizerUtil {
	protected static final Logger LOGGER = LoggerFactory.getLogger(OptimizerUtil.class);


	private OptimizerUtil() {
		// Throwing here means the class cannot be instantiated, even through reflection.
		throw new AssertionError();
	}

	private static boolean triviallySorted(PlanNode theNode) {
		// Nodes of these two types count as sorted on any key, whatever their sort type reports.
		return theNode.getType() == PlanNodeType.Empty || theNode.getType() == PlanNodeType.Singleton;
	}

	/**
	 * Returns true if the left and right operators can be merge-joined on a specific variable.
	 */
	static boolean canMergeJoin(int theJoinVar, PlanNode theLeft, PlanNode theRight) {

		// -1 is the "no join key" value, the same value getJoinKeyForDirectHashJoin returns when
		// it finds no key.
		if (theJoinVar == -1) {
			return false;
		}

		// Each side qualifies on its own, either by a sort compatible with the key or by being
		// trivially sorted, and both sides must qualify.
		boolean aLeftOpMergeCompatible = (theLeft.getSortType().isSorted()
				&& theLeft.getSortType().isCompatible(theJoinVar))
				|| triviallySorted(theLeft);
		boolean aRightOpMergeCompatible = (theRight.getSortType().isSorted()
				&& theRight.getSortType().isCompatible(theJoinVar))
				|| triviallySorted(theRight);

		return aLeftOpMergeCompatible && aRightOpMergeCompatible;

	}

	/**
	 * Gets the intersection of the assured variables of two operators.
	 */
	public static Set<Integer> getCommonVars(final PlanNode theLeft, final PlanNode theRight) {
		// Sets.intersection returns a live view rather than a copy, and it iterates in the order
		// of the left side's assured variables.
		return Sets.intersection(theLeft.getAssuredVars(), theRight.getAssuredVars());
	}

	/**
	 * Pick a join strategy for this plan.
	 */
	static JoinChoiceStrategy getJoinChoiceStrategy(JoinChoiceStrategy.Config theConfig) {
		// Only the Economic setting selects the memory-saving strategy; any other value falls
		// through to the main strategy.
		switch (theConfig) {
			case Economic:
				return new MemorySavingJoinChoiceStrategy();
			default:
				return new MainJoinChoiceStrategy();
		}
	}

	/**
	 * If the join is an outer join, optimize the left-joins in its tree first.
	 */
	static PlanNode optimizeOuterJoin(JoinPlanNode theJoin, final JoinChoiceStrategy theJoinChoiceStrategy, final OptimizationContext theContext) {
		if (theJoin.isOuter()) {
			return TransformingPlanNodeVisitor.transform(theJoin, new OuterJoinOptimize(theContext, theJoinChoiceStrategy));
		}
		else {
			// A non-outer join is returned as the same instance, with nothing transformed.
			return theJoin;
		}
	}

	/**
	 * Get an unsorted version of the current node if possible.
	 */
	static PlanNode getUnsorted(PlanNode theNode) {
		SortType aSortType = theNode.getSortType();
		// Only a simple sort that is not fixed and accepts -1 can be dropped; the null result
		// tells the caller that no unsorted variant exists.
		if (aSortType.isSimpleSorted() && !aSortType.isFixed() && aSortType.isCompatible(-1)) {
			return PlanUtil.setSortKey(theNode, -1);
		}
		else {
			return null;
		}
	}

	/**
	 * Yields candidate keys lazily, and each iterator() call recomputes the common variables. Keys
	 * that are context variables on both sides are held back, and only the last one seen is
	 * remembered. It is returned only when no other key was yielded and theIgnoreCxtJoins is
	 * false. Example: with common {1,2,3}, where 2 and 3 are context on both sides, only 1 is
	 * yielded; with common {2,3} both context, only 3 is yielded.
	 */
	static Iterable<Integer> getJoinKeys(final PlanNode theLeft, final PlanNode theRight, final boolean theIgnoreCxtJoins) {
		return new Iterable<Integer>() {
			@Override
			public Iterator<Integer> iterator() {
				return new AbstractIterator<Integer>() {
					int mCxtKey = -1;
					boolean mOtherKey = false;
					Iterator mAllKeys = getCommonVars(theLeft, theRight).iterator();

					@Override
					protected Integer computeNext() {
						while (mAllKeys.hasNext()) {
							int aKey = (Integer) mAllKeys.next();
							// A key that is a context variable on only one side counts as an
							// ordinary key.
							if (!theLeft.getContextVars().contains(aKey) || !theRight.getContextVars().contains(aKey)) {
								mOtherKey = true;
								return aKey;
							}
							mCxtKey = aKey;
						}
						if (mCxtKey < 0 || mOtherKey || theIgnoreCxtJoins) {
							return endOfData();
						}
						else {
							int aKey = mCxtKey;
							// Clearing the held key makes the following call end the iteration.
							mCxtKey = -1;
							return aKey;
						}
					}
				};
			}
		};
	}

	/**
	 * Looks for a join key in the right when constructing a direct hash join.
	 */
	static int getJoinKeyForDirectHashJoin(PlanNode theLeft, PlanNode theRight) { //NOPMD
		// A right side estimated at under 1,000,000 rows gets no key (-1).
		if (theRight.getCardinality().value() < 1000000) {
			return -1;
		}
		SortType aRightSort = theRight.getSortType();
		// The result is the first of the right side's sort keys that the left side also assures.
		Set<Integer> aAltKeys = Sets.intersection(aRightSort.getSortKeys(), theLeft.getAssuredVars());
		return aAltKeys.isEmpty() ? -1 : aAltKeys.iterator().next();
	}

	/**
	 * Returns true if the join has more than one possible join key.
	 */
	public static boolean hasAlternativeJoinKeys(JoinPlanNode theJoin) {
		Iterator<Integer> aKeys = getCommonVars(theJoin.getLeft(), theJoin.getRight()).iterator();
		// Iterators.advance returns the number of steps actually taken, capped at 2, so the whole
		// set is never counted; a result of 2 means at least two common variables.
		return Iterators.advance(aKeys, 2) > 1;
	}

	/**
	 * Exhaustively removes alternative join keys from a single join (and its descendant joins) by adding a layer of variable renaming.
	 */
	public static JoinPlanNode eliminateAlternativeKeys(JoinPlanNode theJoin) {
		// Fresh variable ids start above the largest id in the tree. The counter is shared by
		// every join in the traversal, so ids never collide between joins.
		final MutableInt aNextVar = new MutableInt(Ordering.natural().max(theJoin.getAllVars()));
		return (JoinPlanNode) TransformingPlanNodeVisitor.transform(theJoin, new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(JoinPlanNode theNode) {
				// Children are transformed first, so descendant joins are renamed before this
				// join's common variables are computed.
				PlanNode aLeft = TransformingPlanNodeVisitor.transform(theNode.getLeft(),this);
				PlanNode aRight = TransformingPlanNodeVisitor.transform(theNode.getRight(), this);
				ImmutableMap.Builder<Integer, Integer> aLeftBuilder = null;
				ImmutableMap.Builder<Integer, Integer> aRightBuilder = null;
				// Each common variable other than the join key gets a different fresh id on each
				// side. Example: with max id 10, join key 1 and common {1,4}, the left side maps
				// 4→11 and the right side maps 4→12.
				for (int aAltKey : OptimizerUtil.getCommonVars(aLeft, aRight) ) {
					if (aAltKey != theNode.getJoinKey()) {
						// The builders are created only on demand, so a join with a single shared
						// variable keeps its transformed children without a rename layer.
						if (aLeftBuilder == null) {
							aLeftBuilder = ImmutableMap.builder();
							aRightBuilder = ImmutableMap.builder();
						}
						aLeftBuilder.put(aAltKey, aNextVar.incrementAndGet());
						aRightBuilder.put(aAltKey, aNextVar.incrementAndGet());
					}
				}
				return theNode.toBuilder()
						.left(aLeftBuilder == null ? aLeft : RenameVariables.rename(aLeft, aLeftBuilder.build()))
						.right(aRightBuilder == null ? aRight : RenameVariables.rename(aRight, aRightBuilder.build()))
						.build();
			}
		});
	}

	public static Cardinality estimateCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
		// The estimate comes entirely from the reader's statistics.
		return theReader.getStatistics().getCardinality(theOperators, theReader);
	}
}
