package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Helpful utilities during optimization</p>
 * <p>
 */
public final class OptimizerUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(OptimizerUtil.class);

	private OptimizerUtil() {

	}

	/**
	 * Return {@code true} if the provided {@code PlanNode} is trivially sorted, meaning
	 * regardless of the sort type of the {@code PlanNode} the caller can treat it as sorted.
	 * @param theNode the {@code PlanNode} to check
	 * @return {@code true} if it is trivially sorted
	 */
	private static boolean triviallySorted(final PlanNode theNode) {
		// Empty and singleton nodes count as sorted on any variable, so they pass the merge check
		// whatever their sort type.
		return theNode.getType() == PlanNodeType.Empty ||
		       theNode.getType() == PlanNodeType.Singleton;
	}

	/**
	 * <p>Return {@code true} if join between {@code left} and the {@code right} node can be done using a merge join</p>
	 *
	 * @param theJoinVar the variable being joined on
	 * @param theLeft  The left node of the join
	 * @param theRight The right node of the join
	 * @return {@code true} if the join can be done using a merge join.
	 */
	public static boolean canMergeJoin(final int theJoinVar, final PlanNode theLeft, final PlanNode theRight) {
		// -1 is the "no join variable" value that selectJoinVar returns.
		if (theJoinVar == -1) {
			return false;
		}

		// do they compatible sort types w/ the specified join var
		final boolean aLeftOpMergeCompatible = (theLeft.getSortType().isSorted() && theLeft.getSortType().isCompatible(theJoinVar)) || triviallySorted(theLeft);
		final boolean aRightOpMergeCompatible = (theRight.getSortType().isSorted() && theRight.getSortType().isCompatible(theJoinVar)) || triviallySorted(theRight);

		// Index orders are compared only when both sides are scans; otherwise the sort-type check
		// alone decides.
		if (theLeft instanceof ScanNode && theRight instanceof ScanNode) {
			if (!aLeftOpMergeCompatible || !aRightOpMergeCompatible) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("cannot merge join because of compatibility\n\t" + theLeft + "\n\t" + theRight);
				}
				return false;
			}

			// verify that they are either both context first or both context last
			ScanNode left = (ScanNode)theLeft;
			ScanNode right = (ScanNode)theRight;

			final IndexOrder aLeftOrder = left.getOrder();
			final IndexOrder aRightOrder = right.getOrder();

			final boolean aContextFirst = aLeftOrder.isContextFirst();

			if (aContextFirst != aRightOrder.isContextFirst()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("cannot merge join because of context order\n\t" + theLeft + "\n\t" + theRight);
				}

				return false;
			}
		}

		return aLeftOpMergeCompatible && aRightOpMergeCompatible;
	}

	/**
	 * <p>
	 * Examine the left/right op pair and return the shared variable, with a preference for one that both can be sorted on according to their sort type
	 * If none exists, then return {@code -1}
	 * </p>
	 *
	 * @param theLeft the left operator
	 * @param theRight the right operator
	 */
	public static int selectJoinVar(final PlanNode theLeft, final PlanNode theRight) {
		return selectJoinVar(null, theLeft, theRight);
	}

	/**
	 * Examine the left/right op pair and return the shared variable, with a preference for one that both can be sorted on according to their sort type
	 * If none exists, then return {@code -1}
	 *
	 * @param theInfo the var info to determine which variable may be the best to join on, may be null
	 * @param theLeft the left operator
	 * @param theRight the right operator
	 * @return the selected join variable
	 */
	public static int selectJoinVar(final PlanVarInfo theInfo, final PlanNode theLeft, final PlanNode theRight) {
		// Merge-joinable keys are preferred first. Then, if var info is given, the key with the
		// lower var count wins. Guava's min returns the first of several equal elements, so
		// remaining ties go by set iteration order. Example: with common vars {1, 2} where only 2
		// is merge-joinable, the result is 2; if both are merge-joinable with counts 5 and 3, the
		// key with count 3 wins.
		final Set<Integer> aAlternativeJoinKeys = getCommonVars(theLeft, theRight);

		if (aAlternativeJoinKeys.isEmpty()) {
			return -1;
		}

		return Ordering.from(new Comparator<Integer>() {
			@Override
			public int compare(final Integer theKey1, final Integer theKey2) {

				final int aFirstWeight = canMergeJoin(theKey1, theLeft, theRight) ? 0 : 1;
				final int aSecondWeight = canMergeJoin(theKey2, theLeft, theRight) ? 0 : 1;

				if (aFirstWeight != aSecondWeight) {
					return Ints.compare(aFirstWeight, aSecondWeight);
				}

				return (theInfo != null ? Ints.compare(theInfo.getVarCount(theKey1), theInfo.getVarCount(theKey2)) : 0);
			}
		}).min(aAlternativeJoinKeys);
	}

	public static Set<Integer> getCommonVars(final PlanNode theLeft, final PlanNode theRight) {
		// Only assured vars count, so a var that is not assured on both sides never becomes a join
		// key. The result is a live view over both sets.
		return Sets.intersection(theLeft.getAssuredVars(), theRight.getAssuredVars());
	}

	/**
	 * Return an iterable of {@code IndexOrder}s in the preferred order for accessing statements represented by some {@code ScanNode}
	 * @param theOrders the existing orders that can be considered
	 * @param theNode the node
	 * @return the iterator over the possible orders
	 */
	public static Iterable<IndexOrder> orders(Set<IndexOrder> theOrders, ScanNode theNode, boolean theSelectAll) {

		// determine correct order
		final List<IndexOrder.Field> aConstants = Lists.newArrayListWithExpectedSize(3);
		final List<IndexOrder.Field> aVariables = Lists.newArrayListWithExpectedSize(3);
		
		// Bound positions go to aConstants and free ones to aVariables, each in S, P, O order. For
		// example, a scan with only the subject bound gives [S] and [P, O].
		if (theNode.getSubject().hasValue()) {
			aConstants.add(IndexOrder.Field.S);
		}
		else {
			aVariables.add(IndexOrder.Field.S);
		}
		if (theNode.getPredicate().hasValue()) {
			aConstants.add(IndexOrder.Field.P);
		}
		else {
			aVariables.add(IndexOrder.Field.P);
		}
		if (theNode.getObject().hasValue()) {
			aConstants.add(IndexOrder.Field.O);
		}
		else {
			aVariables.add(IndexOrder.Field.O);
		}

		// The node's current order is removed from the candidates, so only alternatives are
		// returned; whether it is context-last is passed as a flag.
		return PlanUtil.selectTertiaryOrder(Sets.filter(theOrders, Predicates.not(Predicates.equalTo(theNode.getOrder()))), aConstants, aVariables, !theNode.getOrder().isContextFirst(), theSelectAll);
	}

	/**
	 * Create either a hash join or merge join depending on whether the underlying plans have compatible sort types, favoring
	 * a merge join over a hash join in that case.
	 * Always produces a join that includes the same variables from both left and right op. Can be used to change join order
	 * as well
	 * @param theLeft the left
	 * @param theRight the right
	 * @return the join based on the two given operators
	 */
	public static JoinPlanNode createJoin(final Set<IndexOrder> theOrders, final PlanNode theLeft, final PlanNode theRight) {
		// The key is chosen without var info, so among keys that are equally merge-joinable, the
		// first in set order wins.
		return createJoin(theOrders, theLeft, theRight, selectJoinVar(theLeft, theRight));
	}

	static JoinPlanNode createJoin(final Set<IndexOrder> theOrders, final PlanNode theLeft, final PlanNode theRight, final int theJoinKey) {
		// With no shared variable, a keyless loop join is built. Otherwise merge is chosen when
		// both sides are compatible and hash when they are not.
		if (theJoinKey == -1) {
			// no shared variable, fall back to a loop join
			return PlanNodes.join().loop().left(theLeft).right(theRight).build();
		}
		else {
			JoinType aJoinType;
			if (canMergeJoin(theJoinKey, theLeft, theRight)) {
				aJoinType = JoinType.Merge;
			}
			else {
				aJoinType = JoinType.Hash;
			}

			final JoinPlanNode aJoin = PlanNodes.join().joinKey(theJoinKey)
			                                 .joinType(aJoinType)
			                                 .left(theLeft)
			                                 .right(theRight).build();

			return aJoin;
		}
	}
}
